package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.view.View;

/**
 * Activity that receives touch and sensor events. Its layout, paints and bitmaps are prepared on a
 * background thread, and readiness is signalled through initialized.
 */
public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener {
   
  //layout variables for the activity (Dimensions, etc)

  float canvasWidth;
  /**
   * Thick stroke widths scale with this value in steps of dialSize/160.
   */
  float dialSize;

  float headingTextSize;
  float subHeadingTextSize;
  float darkGreenLabelSize;
  float paleBlueTextSize;
  float lightBlueTextSize;
  float valueTextSize;
  float tealTextSize;
  float grayTextSize;
  float darkGreenTextSizeScaled;
  float redTextSize;
  float blueTextSize;
  float paleGreenTextSize;

  float statusTextSize;

  /**
   * This also serves as the text size of the shadowed menu text, and three quarters of it as the
   * arrow size.
   */
  float mainMenuArrowOffset;

  float labelSizeA;
  float labelSizeB;
  float labelSizeC;

  float lightLabelSize;
   
  //color paint objects for drawing
  Paint boxPaint, readingPaint, averagePaint, cyanHeadingTextPaint;
  Paint calTextPaint, orientationValuePaint, sageHeadingTextPaint;
  Paint cyanStrokePaint, graphMeasurePaint;
  Paint needlePaintA, arcPaint, blackStrokeThickPaint, darkGrayStrokeThickPaint, blackStrokeThinPaint;
  Paint greenLineStrokePaint, blueLineStrokePaint, darkGreenLabelPaint, darkGreenCompressedLabelPaint, darkGreenSmallTextPaint, blackFillPaint, frameBorderPaint, graphFramePaint;
  Paint blackStrokeLinePaint, tealStrokePaint, blueGrayAlphaStrokePaint,blueGrayStrokePaint,slateTextPaint,tealTextPaint, orangeTextPaint, bxTextPaint, byTextPaint,blueStatusTextPaint;
  Paint alphaFilterPaint, darkGreenTextPaint, lightShadowTextPaint, orangeShadowTextPaint, brownFillPaint, arrowPaint, arrowSelectedPaint, brownStrokePaint, silverTextPaint;
  Paint calButtonPaint, calDisabledPaint, calPressedPaint, bzHighlightPaint, oliveFillPaint, calLabelPaint, disabledTextPaint, bxActivePaint, byActivePaint, blueValueTextPaint, calDisabledTextPaint;
  Paint grayAlphaStrokeThickPaint, axisStrokePaint;
  Paint grayTextPaintA, beigeTextPaintA, grayTextPaintB, beigeTextPaintB, lightTextPaint, grayTextPaintC, tapTextPaint;
  Paint delayArcPaint, averageArcPaint, menuTextPaint, blueTextPaint, paleGreenTextPaint;

  long runCount = 0;
  SharedPreferences prefs;
  Thread renderThread;
  /**
   * This initializer also sets isResumed to FALSE, since the assignment chains right to left.
   */
  Boolean initialized = isResumed = Boolean.FALSE;
   
  int accuracy2 = 0;

  int historyLength = 25;

  int digDisplayMode = 0;

  /**
   * One slot per axis, 0 to 2. Both arrays hold 0.0 until loaded from preferences.
   */
  float[] calibrationScale = new float[3];
  float[] calCoeffs = new float[3];

  /**
   * These are the first-run defaults. loadPreferences stores them when a key is missing and then
   * replaces them with the stored values.
   */
  int unitsIndex=0;
  int timeConstIndex=1;
  int intervalOption = 0;
  int graphYAxisOption = 0;
  int graphUpdateIndex = 1;
  int calTimeIndex = 0;
  int accuracy = 0;
  int dialIndex = 1;

  /**
   * Builds a fresh set of Paint objects from the current size fields. Sizes are copied at call
   * time, so after any size field changes this must be called again for text and strokes to
   * follow.
   */
  private void initPaints()
  {
    readingPaint = new Paint();
    readingPaint.setColor(Color.rgb(250, 250, 55));
    readingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    readingPaint.setTextSize(headingTextSize);

    averagePaint = new Paint();
    averagePaint.setColor(Color.rgb(250, 150, 60));
    averagePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    averagePaint.setTextSize(subHeadingTextSize);

    cyanHeadingTextPaint = new Paint();
    cyanHeadingTextPaint.setColor(Color.rgb(25, 200, 255));
    cyanHeadingTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    cyanHeadingTextPaint.setTextSize(subHeadingTextSize);

    sageHeadingTextPaint = new Paint();
    sageHeadingTextPaint.setColor(Color.rgb(140, 170, 140));
    sageHeadingTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    sageHeadingTextPaint.setTextSize(subHeadingTextSize);

    cyanStrokePaint = new Paint();
    cyanStrokePaint.setColor(Color.rgb(25,200,255));
    cyanStrokePaint.setStyle(Paint.Style.STROKE);
    cyanStrokePaint.setStrokeWidth(3);

    graphMeasurePaint = new Paint();
    graphMeasurePaint.setColor(Color.rgb(255,255,0));
    graphMeasurePaint.setStyle(Paint.Style.STROKE);
    graphMeasurePaint.setStrokeWidth(2);

    needlePaintA = new Paint();
    needlePaintA.setColor(Color.rgb(255,0,0));
    needlePaintA.setStyle(Paint.Style.STROKE);
    needlePaintA.setStrokeWidth(1);

    greenLineStrokePaint = new Paint();
    greenLineStrokePaint.setColor(Color.rgb(0,255,0));
    greenLineStrokePaint.setStyle(Paint.Style.STROKE);
    greenLineStrokePaint.setStrokeWidth(1);

    blueLineStrokePaint = new Paint();
    blueLineStrokePaint.setColor(Color.rgb(0,0,255));
    blueLineStrokePaint.setStyle(Paint.Style.STROKE);
    blueLineStrokePaint.setStrokeWidth(1);

    calTextPaint = new Paint();
    calTextPaint.setColor(Color.rgb(150,200,250));
    calTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    calTextPaint.setTextSize(lightBlueTextSize);

    orientationValuePaint = new Paint();
    orientationValuePaint.setColor(Color.rgb(180,220,250));
    orientationValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    orientationValuePaint.setTextSize(paleBlueTextSize);

    boxPaint = new Paint();
    boxPaint.setColor(Color.rgb(255,255,225));
    boxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    
    arcPaint = new Paint();
    // No style is set, so this paint uses the default FILL. Its width still applies to lines drawn
    // with drawLine.
    arcPaint.setColor(Color.argb(255, 50, 50, 50));
    // The stroke scales with the dial and rounds up: dialSize 480 gives 480*3/160 = 9, and
    // dialSize 500 gives 9.375, so 10. A dialSize of 0 gives width 0, which Android draws as a
    // hairline.
    arcPaint.setStrokeWidth((int)Math.ceil(dialSize*3/160f));

    blackStrokeThickPaint = new Paint();
    blackStrokeThickPaint.setColor(Color.argb(255, 0, 0, 0));
    // This is two thirds of the arc width: dialSize 480 gives 6.
    blackStrokeThickPaint.setStrokeWidth((int)Math.ceil(dialSize*2/160f));

    darkGrayStrokeThickPaint = new Paint();
    darkGrayStrokeThickPaint.setColor(Color.argb(255, 50, 50, 50));
    darkGrayStrokeThickPaint.setStrokeWidth((int)Math.ceil(dialSize*3/160f));

    blackStrokeThinPaint = new Paint();
    blackStrokeThinPaint.setColor(Color.argb(255, 0, 0, 0));
    blackStrokeThinPaint.setStrokeWidth(1);

    darkGreenLabelPaint = new Paint();
    darkGreenLabelPaint.setColor(Color.argb(255, 0, 20, 0));
    darkGreenLabelPaint.setTextSize((int)darkGreenLabelSize);

    darkGreenCompressedLabelPaint = new Paint();
    darkGreenCompressedLabelPaint.setColor(Color.argb(255, 0, 20, 0));
    // The int cast binds to darkGreenLabelSize before the multiply, so a size of 20.7 becomes 20
    // and then 18.0. The 0.8 scale only narrows the glyphs horizontally.
    darkGreenCompressedLabelPaint.setTextSize((int)darkGreenLabelSize*0.9f);
    darkGreenCompressedLabelPaint.setTextScaleX(0.8f);

    darkGreenSmallTextPaint = new Paint();
    darkGreenSmallTextPaint.setColor(Color.argb(255, 0, 20, 0));
    // This uses the same truncate-then-scale rule as above: 20.7 gives 20 * 0.8 = 16.0, with
    // glyphs drawn at 70% width.
    darkGreenSmallTextPaint.setTextSize((int)darkGreenLabelSize*0.8f);
    darkGreenSmallTextPaint.setTextScaleX(0.7f);

    blackFillPaint = new Paint();
    blackFillPaint.setColor(Color.argb(255,0,0,0));
    blackFillPaint.setStrokeWidth(1);
    blackFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    frameBorderPaint = new Paint();
    frameBorderPaint.setColor(Color.rgb(140,140,140));
    frameBorderPaint.setStrokeWidth(1);
    frameBorderPaint.setStyle(Paint.Style.STROKE);

    graphFramePaint = new Paint();
    // Alpha 120 of 255 makes the frame about 47% opaque.
    graphFramePaint.setColor(Color.argb(120,120,140,120));
    graphFramePaint.setStrokeWidth(3);
    graphFramePaint.setStyle(Paint.Style.STROKE);

    blackStrokeLinePaint = new Paint();
    blackStrokeLinePaint.setColor(Color.rgb(0,0,0));
    blackStrokeLinePaint.setStrokeWidth(1);
    blackStrokeLinePaint.setStyle(Paint.Style.STROKE);

    tealStrokePaint = new Paint();
    tealStrokePaint.setColor(Color.rgb(0,250,200));
    tealStrokePaint.setStrokeWidth(1);
    tealStrokePaint.setStyle(Paint.Style.STROKE);

    blueGrayAlphaStrokePaint = new Paint();
    blueGrayAlphaStrokePaint.setColor(Color.argb(120,120,140,200));
    blueGrayAlphaStrokePaint.setStrokeWidth(1);
    blueGrayAlphaStrokePaint.setStyle(Paint.Style.STROKE);

    blueGrayStrokePaint = new Paint();
    blueGrayStrokePaint.setColor(Color.rgb(120,140,200));
    blueGrayStrokePaint.setStrokeWidth(1);
    blueGrayStrokePaint.setStyle(Paint.Style.STROKE);

    slateTextPaint = new Paint();
    slateTextPaint.setColor(Color.rgb(120,145,175));
    slateTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    slateTextPaint.setTextSize(statusTextSize);

    tealTextPaint = new Paint();
    tealTextPaint.setColor(Color.rgb(0,210,170));
    tealTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    tealTextPaint.setTextSize(tealTextSize);

    orangeTextPaint = new Paint();
    orangeTextPaint.setColor(Color.rgb(255,165,35));
    orangeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    orangeTextPaint.setTextSize(statusTextSize);

    bxTextPaint = new Paint();
    bxTextPaint.setColor(Color.rgb(255,50,50));
    bxTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    bxTextPaint.setTextSize(statusTextSize);

    byTextPaint = new Paint();
    byTextPaint.setColor(Color.rgb(50,255,50));
    byTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    byTextPaint.setTextSize(statusTextSize);

    blueStatusTextPaint = new Paint();
    blueStatusTextPaint.setColor(Color.rgb(50,50,255));
    blueStatusTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    blueStatusTextPaint.setTextSize(statusTextSize);


    // Rotates colors by 90 degrees about the green axis (index 1), mixing red and blue while green
    // passes unchanged.
    ColorMatrix cm = new ColorMatrix();
    cm.reset();
    cm.setRotate(1, 90f);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

    alphaFilterPaint = new Paint();
    alphaFilterPaint.setColorFilter(filter);
    // Alpha 100 of 255 is about 39% opaque, applied together with the color filter above.
    alphaFilterPaint.setAlpha(100);

    darkGreenTextPaint = new Paint();
    darkGreenTextPaint.setColor(Color.argb(255,0,20,0));
    darkGreenTextPaint.setTextSize((int)darkGreenTextSizeScaled);

    lightShadowTextPaint = new Paint();
    lightShadowTextPaint.setColor(Color.argb(255,222, 222, 222));
    // The shadow has radius 2 and is offset 2 px right and down, in near-black.
    lightShadowTextPaint.setShadowLayer(2, 2, 2, Color.rgb(30,30,30));
    lightShadowTextPaint.setTextSize(mainMenuArrowOffset);
    lightShadowTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    orangeShadowTextPaint = new Paint();
    orangeShadowTextPaint.setColor(Color.argb(255,255,165,35));
    orangeShadowTextPaint.setShadowLayer(2, 2, 2, Color.rgb(30,30,30));
    orangeShadowTextPaint.setTextSize(mainMenuArrowOffset);
    orangeShadowTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    brownFillPaint = new Paint();
    brownFillPaint.setColor(Color.argb(235,180,145,104));
    brownFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    arrowPaint = new Paint();
    arrowPaint.setColor(Color.argb(255,222,222,222));
    arrowPaint.setShadowLayer(2, 2, 2, Color.rgb(30,30,30));
    arrowPaint.setTextSize(mainMenuArrowOffset*0.75f);
    arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    arrowSelectedPaint = new Paint();
    arrowSelectedPaint.setColor(Color.argb(255,255,165,35));
    arrowSelectedPaint.setShadowLayer(2, 2, 2, Color.rgb(30,30,30));
    arrowSelectedPaint.setTextSize(mainMenuArrowOffset*0.75f);
    arrowSelectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    brownStrokePaint = new Paint();
    brownStrokePaint.setColor(Color.argb(200,230,170,110));
    brownStrokePaint.setStrokeWidth(1);
    brownStrokePaint.setStyle(Paint.Style.STROKE);
    
    silverTextPaint = new Paint();
    silverTextPaint.setColor(Color.argb(255,180,180,180));
    silverTextPaint.setTextSize(grayTextSize);
    silverTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    calButtonPaint = new Paint();
    // Alpha 215 of 255 is about 84% opaque, and the button fills below share it.
    calButtonPaint.setColor(Color.argb(215,81,81,81));
    calButtonPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    
    calDisabledPaint = new Paint();
    calDisabledPaint.setColor(Color.argb(215,100,61,61));
    calDisabledPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    calPressedPaint = new Paint();
    calPressedPaint.setColor(Color.argb(215,61,100,61));
    calPressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    bzHighlightPaint = new Paint();
    bzHighlightPaint.setColor(Color.argb(215,61,61,100));
    bzHighlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    
    oliveFillPaint = new Paint();
    oliveFillPaint.setColor(Color.argb(215,150,131,81));
    oliveFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    calLabelPaint = new Paint();
    calLabelPaint.setColor(Color.argb(255,255,222,80));
    calLabelPaint.setTextSize(valueTextSize);
    calLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    disabledTextPaint = new Paint();
    disabledTextPaint.setColor(Color.argb(255,255, 255, 255));
    disabledTextPaint.setTextSize(valueTextSize);
    disabledTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    bxActivePaint = new Paint();
    bxActivePaint.setColor(Color.argb(255,255, 55, 55));
    bxActivePaint.setTextSize(valueTextSize);
    bxActivePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    byActivePaint = new Paint();
    byActivePaint.setColor(Color.argb(255,55,255, 55));
    byActivePaint.setTextSize(valueTextSize);
    byActivePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    blueValueTextPaint = new Paint();
    blueValueTextPaint.setColor(Color.argb(255,55, 55, 255));
    blueValueTextPaint.setTextSize(valueTextSize);
    blueValueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    calDisabledTextPaint = new Paint();
    calDisabledTextPaint.setColor(Color.argb(255,112,112, 112));
    calDisabledTextPaint.setTextSize(valueTextSize);
    calDisabledTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    grayAlphaStrokeThickPaint = new Paint();
    grayAlphaStrokeThickPaint.setColor(Color.argb(150, 100, 100, 100));
    grayAlphaStrokeThickPaint.setStrokeWidth(3);
    grayAlphaStrokeThickPaint.setStyle(Paint.Style.STROKE);

    axisStrokePaint = new Paint();
    axisStrokePaint.setColor(Color.argb(255, 100, 100, 100));
    axisStrokePaint.setStrokeWidth(1);
    axisStrokePaint.setStyle(Paint.Style.STROKE);

    grayTextPaintA = new Paint();
    grayTextPaintA.setColor(Color.rgb(150,150,150));
    grayTextPaintA.setTextSize(labelSizeA);
    grayTextPaintA.setStyle(Paint.Style.FILL_AND_STROKE);

    beigeTextPaintA = new Paint();
    beigeTextPaintA.setColor(Color.rgb(222, 180, 120));
    beigeTextPaintA.setTextSize(labelSizeA);
    beigeTextPaintA.setStyle(Paint.Style.FILL_AND_STROKE);

    grayTextPaintB = new Paint();
    grayTextPaintB.setColor(Color.rgb(150,150,150));
    grayTextPaintB.setTextSize(labelSizeB);
    grayTextPaintB.setStyle(Paint.Style.FILL_AND_STROKE);

    beigeTextPaintB = new Paint();
    beigeTextPaintB.setColor(Color.rgb(222, 180, 120));
    beigeTextPaintB.setTextSize(labelSizeB);
    beigeTextPaintB.setStyle(Paint.Style.FILL_AND_STROKE);

    lightTextPaint = new Paint();
    lightTextPaint.setColor(Color.rgb(212,212,212));
    lightTextPaint.setTextSize(lightLabelSize);
    lightTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    grayTextPaintC = new Paint();
    grayTextPaintC.setColor(Color.rgb(150,150,150));
    grayTextPaintC.setTextSize(labelSizeC);
    grayTextPaintC.setStyle(Paint.Style.FILL_AND_STROKE);

    tapTextPaint = new Paint();
    tapTextPaint.setColor(Color.rgb(222,200,40));
    tapTextPaint.setTextSize(labelSizeC);
    tapTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    delayArcPaint = new Paint();
    delayArcPaint.setColor(Color.argb(255,240,100,105));
    delayArcPaint.setStrokeWidth(3);
    // With FILL_AND_STROKE, an arc drawn with this paint is filled as well as outlined at width 3.
    delayArcPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    averageArcPaint = new Paint();
    averageArcPaint.setColor(Color.argb(255,0,150,255));
    averageArcPaint.setStrokeWidth(3);
    averageArcPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    menuTextPaint = new Paint();
    menuTextPaint.setColor(Color.argb(255,240,100,105));
    menuTextPaint.setTextSize(redTextSize);
    menuTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    blueTextPaint = new Paint();
    blueTextPaint.setColor(Color.argb(255,0,150,255));
    blueTextPaint.setTextSize(blueTextSize);
    blueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    paleGreenTextPaint = new Paint();
    paleGreenTextPaint.setColor(Color.rgb(182,222,202));
    paleGreenTextPaint.setTextSize(paleGreenTextSize);
    paleGreenTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

  }

  private void loadPreferences() {
    prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

    // Writes the field defaults only for keys not yet stored, so stored choices survive and the
    // file holds every key after the first run.
    SharedPreferences.Editor editor = prefs.edit();
    if(!prefs.contains("OL_Units_SelectedOption")) {editor.putInt("OL_Units_SelectedOption", unitsIndex);}
         
    if(!prefs.contains("OL_TimeConst_SelectedOption")) {editor.putInt("OL_TimeConst_SelectedOption", timeConstIndex);}

    if(!prefs.contains("OL_Interval_SelectedOption")) {editor.putInt("OL_Interval_SelectedOption", intervalOption);}
    if(!prefs.contains("OL_GraphYAxis_SelectedOption")) {editor.putInt("OL_GraphYAxis_SelectedOption", graphYAxisOption);}
    if(!prefs.contains("OL_GraphUpdate_SelectedOption")) {editor.putInt("OL_GraphUpdate_SelectedOption", graphUpdateIndex);}
    if(!prefs.contains("OL_CALTime_SelectedOption")) {editor.putInt("OL_CALTime_SelectedOption", calTimeIndex);}
    // The calibration delay option is held in the field accuracy.
    if(!prefs.contains("OL_CALDelay_SelectedOption")) {editor.putInt("OL_CALDelay_SelectedOption", accuracy);}
    if(!prefs.contains("OL_Dial_SelectedOption")) {editor.putInt("OL_Dial_SelectedOption", dialIndex);}

    // Calibration values are stored in pairs per axis index 0 to 2: calibrationScale under
    // CAL_Xcoeff{i} and calCoeffs under CAL_coeff{i}.
    if(!prefs.contains("CAL_Xcoeff0")) {editor.putFloat("CAL_Xcoeff0", calibrationScale[0]);}
    if(!prefs.contains("CAL_coeff0")) {editor.putFloat("CAL_coeff0", calCoeffs[0]);}
    if(!prefs.contains("CAL_Xcoeff1")) {editor.putFloat("CAL_Xcoeff1", calibrationScale[1]);}
    if(!prefs.contains("CAL_coeff1")) {editor.putFloat("CAL_coeff1", calCoeffs[1]);}
    if(!prefs.contains("CAL_Xcoeff2")) {editor.putFloat("CAL_Xcoeff2", calibrationScale[2]);}
    if(!prefs.contains("CAL_coeff2")) {editor.putFloat("CAL_coeff2", calCoeffs[2]);}

    if(!prefs.contains("DigDisplayMode")) {editor.putInt("DigDisplayMode", digDisplayMode);}
    if(!prefs.contains("RunCount")) {editor.putLong("RunCount", runCount);}

    // commit writes synchronously, so the reads below see the defaults just put.
    editor.commit();

    // Each key must keep the type it was written with (int, float or long); a getter of another
    // type throws ClassCastException.
    unitsIndex = prefs.getInt("OL_Units_SelectedOption", unitsIndex);
    timeConstIndex = prefs.getInt("OL_TimeConst_SelectedOption",timeConstIndex);

    intervalOption = prefs.getInt("OL_Interval_SelectedOption", intervalOption);
    graphYAxisOption = prefs.getInt("OL_GraphYAxis_SelectedOption", graphYAxisOption);
    graphUpdateIndex = prefs.getInt("OL_GraphUpdate_SelectedOption",graphUpdateIndex);

    calTimeIndex = prefs.getInt("OL_CALTime_SelectedOption", calTimeIndex);

    accuracy = prefs.getInt("OL_CALDelay_SelectedOption", accuracy);
    dialIndex = prefs.getInt("OL_Dial_SelectedOption",dialIndex);

    calibrationScale[0] = prefs.getFloat("CAL_Xcoeff0", calibrationScale[0]);
    calCoeffs[0] = prefs.getFloat("CAL_coeff0", calCoeffs[0]);
    calibrationScale[1] = prefs.getFloat("CAL_Xcoeff1", calibrationScale[1]);
    calCoeffs[1] = prefs.getFloat("CAL_coeff1", calCoeffs[1]);
    calibrationScale[2] = prefs.getFloat("CAL_Xcoeff2", calibrationScale[2]);
    calCoeffs[2] = prefs.getFloat("CAL_coeff2", calCoeffs[2]);

    digDisplayMode = prefs.getInt("DigDisplayMode", digDisplayMode);
    runCount = prefs.getLong("RunCount", runCount);
  }
   
  // Prepares layout, paints and bitmaps in the background, counting steps, then flags readiness
   private void startWorker() {
    renderThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // accuracy2 is bumped before each step, so 1 means layout, 2 means paints and 3 means
            // bitmaps. It is never reset here, so a second call keeps counting past 3.
            accuracy2++;
            // This must run before initPaints, which copies the size fields into each Paint once.
            // In the other order, text sizes and stroke widths would come from the old, possibly
            // zero, values.
            computeLayout();
            accuracy2++;
            initPaints();
            accuracy2++;
            loadBitmaps();
            // This is set only after all three steps return. If any step throws, the thread ends
            // and initialized stays false.
            initialized = true;
        }
    });
    renderThread.start();
  }
}
