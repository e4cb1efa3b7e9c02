package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.SensorEventListener;
import android.view.SurfaceView;
import android.view.View;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener {

	/**
	 * Option indices select entries in these arrays. The loop counts in the menu drawing code must
	 * match each array's length.
	 */
	static final String[] mainMenuLabels = { "Units", "Time Const", "Update Speed", "Graph Y-Axis", "Graph Update", "CAL Time", "CAL Delay", "Dial Scale" };
	static final String[] unitLabels = { "Gauss", "Tesla" };
	static final String[] timeConstLabels = { "0.5 s", "1 s", "2s", "5s" };
	static final String[] updateSpeedLabels = { "100 ms", "350 ms", "1 s" };
	static final String[] autoscaleLabels = { "Autoscale", "Manual" };
	static final String[] speedLabels = { "Slow", "Normal", "Fast" };
	static final String[] calDelayLabels = { "1 s", "4 s", "12 s", "30 s" };
	static final String[] calTimeLabels = { "0 s", "2 s", "10 s", "30 s" };
	static final String[] dialScaleLabels = { "Linear - super fine", "Linear - fine", "Linear - normal", "Linear - coarse", "Logarithmic" };

	// Menu layout
	float mainMenuX, mainMenuY, mainMenuWidth, mainMenuTextX, mainMenuArrowOffset, fillHeight;
	/**
	 * Used as the height of one main menu row.
	 */
	int lastSoundTag;
	float unitsMenuX, unitsMenuY, unitsMenuWidth, unitsMenuItemHeight;
	float speedMenuX, speedMenuY, speedMenuWidth, speedMenuItemHeight, timeConstMenuTextX;
	float updateSpeedMenuX, updateSpeedMenuY, updateSpeedMenuWidth, updateSpeedMenuItemHeight, updateSpeedMenuTextX;
	float autoscaleMenuX, autoscaleMenuY, autoscaleMenuWidth, autoscaleMenuItemHeight, autoscaleMenuTextX;
	float graphUpdateMenuX, graphUpdateMenuY, graphUpdateMenuWidth, graphUpdateMenuItemHeight, graphUpdateMenuTextX;
	float calDelayMenuX, calDelayMenuY, calDelayMenuWidth, calDelayMenuItemHeight, calDelayMenuTextX;
	float calTimeMenuX, calTimeMenuY, calTimeMenuWidth, calTimeMenuItemHeight, calTimeMenuTextX;
	float dialScaleMenuX, dialScaleMenuY, dialScaleMenuWidth, dialScaleMenuItemHeight, dialScaleMenuTextX;

	// Panel and graph layout
	float panelTop, panelLeft, panelWidth, panelHeight;
	float graphTopY, graphLeftX, graphWidth, graphHeight;
	float maxMinY, averageTextY, centerX, valueTextY, labelY, valueY;

	// Icon positions
	float clearButtonX, clearButtonY, speakerX, speakerY, infoX, infoY, dataIconX, dataIconY, gaugeX, gaugeY;
	float compassIconX, compassIconY, graphIconX, graphIconY, calIconX, calIconY;

	// Dial and compass layout
	float dialCenterX, dialCenterY, dialOffsetY, dialY, centerX2, backgroundX, backgroundY;
	float compassX, compassPivotX, compassPivotY, needleBitmapX, needleBitmapY;
	float layoutMargin, layoutScale, dialInset, dialSpan, rowSpacing;

	// Calibration panel layout
	float calTextX, calTextSize;
	float calLeftX, actualColumnRight, calTopY, calRow1Y, calRow2Y, calRow3Y, calBottomY;
	float setCalLeft, setCalTop, setCalWidth, setCalHeight, setCalTextX;
	float clearCalLeft, clearCalTop, clearCalWidth, clearCalHeight, clearCalTextX;
	float cancelLeft, cancelTop, cancelWidth, cancelHeight, cancelTextX;
	float axisXButtonLeft, axisXButtonTop, axisXButtonWidth, axisXButtonHeight, bxTextX;
	float axisYButtonLeft, axisYButtonTop, axisYButtonWidth, axisYButtonHeight, byTextX;
	float axisZButtonLeft, axisZButtonTop, axisZButtonWidth, axisZButtonHeight, bzTextX;

	// Button press state
	boolean setCalPressed, clearCalPressed, cancelPressed, axisXSelectPending, axisYSelectPending, axisZSelectPending, clearCalPressed2, buttonZPending;
	long setCalPressTime, clearCalTouchTime, cancelTouchTime, axisXSelectTime, axisYSelectTime, axisZSelectTime, buttonXPressTime, buttonZPressTime;

	// Timing
	long frameTime, lastFrameTime, startTime, delayStartTime, averageStartTime;

	// Measurement state
	float autoscaleRate, needleSpeed, savedMinimum, savedMaximum;
	float graphMinA, graphMaxA, graphMinB, graphMaxB;
	float cw, ch;

	Canvas canvas;
	Matrix dialMatrix, compassMatrix;
	Path labelPath;

	Paint blackFillPaint, graphFramePaint, frameBorderPaint, blackStrokeLinePaint, blueGrayStrokePaint, blueGrayAlphaStrokePaint;
	Paint readingPaint, cyanHeadingTextPaint, averagePaint, sageHeadingTextPaint, alphaFilterPaint;
	Paint orientationLabelPaint, orientationValuePaint, slateTextPaint, orangeTextPaint;
	Paint xAxisLinePaint, yAxisLinePaint, zAxisLinePaint, graphMeasurePaint, bxTextPaint, byTextPaint, blueStatusTextPaint;
	Paint calInfoTextPaint, calButtonPaint, axisStrokePaint, calHeaderPaint, grayTextPaintA, beigeTextPaintA, grayTextPaintB, beigeTextPaintB;
	Paint tapTextPaint, paleGreenTextPaint, delayArcPaint, averageArcPaint, delayTextPaint, averageTextPaint;
	Paint calPressedPaint, disabledTextPaint, calDisabledTextPaint;
	Paint bxHighlightPaint, byHighlightPaint, bzHighlightPaint, bxActivePaint, byActivePaint, bzActivePaint;
	Paint brownFillPaint, brownStrokePaint, lightShadowTextPaint, orangeShadowTextPaint, arrowPaint, arrowSelectedPaint, outlinePaint;

	Bitmap bitmap, backgroundBitmap, compassNeedleBitmap;
	Bitmap clearBitmap, clearHighlightBitmap, speakerBitmap, speakerHighlightBitmap, infoBitmap, infoHighlightBitmap;
	Bitmap dataIconOffBitmap, dataIconOnBitmap, gaugeIconOffBitmap, gaugeIconOnBitmap, compassBitmap, compassHighlightBitmap;
	Bitmap graphBitmap, graphHighlightBitmap, calBitmap, calHighlightBitmap, rangeManualIconBitmap;

	/**
	 * Render loop for the gauge. It redraws the whole screen each pass while running is true.
	 */
	public class GaugeView extends SurfaceView implements Runnable {

		@Override
		public void run() {
			while (running) {
				// Loops until the surface is valid. Nothing is drawn and lastFrameTime is not
				// advanced meanwhile.
				if (!holder.getSurface().isValid()) continue;

				frameTime = System.currentTimeMillis();
				if (lastFrameTime - frameTime < 10) {
					try { Thread.sleep(10); } catch (InterruptedException e) { }
					frameTime = System.currentTimeMillis();
				}
				// Frame interval in seconds drives all the needle and range animation rates below.
				final float timeSeconds = (frameTime - lastFrameTime) * 0.001f;
				// The same interval in milliseconds drives the menu open and close animation.
				final float timeMilliseconds = frameTime - lastFrameTime;

				if (!initialized) {
					final Paint titlePaint = new Paint();
					titlePaint.setColor(Color.argb(255, 250, 160, 100));
					// Sizes follow the shorter screen side, so the ring and text fit in either
					// orientation.
					float f = cw;
					if (ch < f) f = ch;
					titlePaint.setTextSize(0.11f * f);
					titlePaint.setStrokeWidth(1);
					new Paint();
					final Paint lp = new Paint();
					lp.setColor(Color.argb(255, 220, 130, 70));
					lp.setStrokeWidth(5);
					canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.drawRGB(0, 0, 0);
						// Loading ring: one tick per degree, proportional to accuracy2 /
						// loadingTotal and capped at a full circle. Example: halfway gives 180
						// ticks.
						float lines = accuracy2 * 360f / loadingTotal;
						if (lines > 360) lines = 360;
						for (float n = 0; n < lines; n += 1) {
							final float fade = 150f * n / 360f;
							int alpha = (int) (50 + fade);
							// Past 120 ticks, the older ticks are brightened by 54 alpha. Example:
							// with 300 ticks, ticks 0 to 269 get fade + 104 instead of fade + 50.
							if (lines > 120 && n < (lines - 120) * 1.5f) alpha = (int) (fade + 104);
							lp.setAlpha(alpha);
							final float angle = (float) (n / 180f * Math.PI);
							final double radius = 0.45f * f;
							final float x0 = (float) (radius * Math.cos(angle));
							final float y0 = (float) (radius * Math.sin(angle));
							// Each tick runs from 0.45 to 0.315 of the shorter side, measured from
							// the screen centre.
							canvas.drawLine(cw * 0.5f + x0, ch * 0.5f + y0, x0 * 0.7f + cw * 0.5f, y0 * 0.7f + ch * 0.5f, lp);
						}
						final float w = titlePaint.measureText("Loading") * 0.5f;
						canvas.drawText("Loading", cw * 0.5f - w, ch * 0.5f + f * 0.04f, titlePaint);
						holder.unlockCanvasAndPost(canvas);
					}
					// Until initialization finishes, only the loading ring is drawn and the gauge
					// code below is skipped.
					continue;
				}

				canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.drawRGB(0, 0, 0);

					// Autoranging
					if (rangeMode < 4) {
						// Autoranging applies to the four linear dial modes, and rangeMode 4 is
						// the logarithmic dial.
						final float cutoffThreshold = 0.8f;
						// Autoranging steps the dial's centre value only when the field leaves a
						// band of 0.8 × resolution around it. Small fluctuations therefore never
						// move the scale.
						if (fieldMagnitude > fieldReading + resolution * cutoffThreshold) {
							float target = 0;
							// The target is the field rounded up to the mode's rung (0.01, 0.1, 1
							// or 10) minus resolution. Example, mode 1, field 0.537: ceil(5.37) =
							// 6, so 0.6 − resolution. On an upward move it is applied only if it
							// raises the reference.
							if (rangeMode == 0) target = (float) (Math.ceil(fieldMagnitude * 100) * 0.01f - resolution);
							if (rangeMode == 1) target = (float) (Math.ceil(fieldMagnitude * 10) * 0.1f - resolution);
							if (rangeMode == 2) target = (float) (Math.ceil(fieldMagnitude * 1) * 1 - resolution);
							if (rangeMode == 3) target = (float) (Math.ceil(fieldMagnitude * 0.1f) * 10 - resolution);
							if (target > referenceMagnitude) referenceMagnitude = target;
						}
						if (fieldMagnitude < fieldReading - resolution * cutoffThreshold) {
							float target = 0;
							if (rangeMode == 0) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 100) * 0.01f + resolution);
							if (rangeMode == 1) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 10) * 0.1f + resolution);
							if (rangeMode == 2) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 1) * 1 + resolution);
							if (rangeMode == 3) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 0.1f) * 10 + resolution);
							if (target < referenceMagnitude) referenceMagnitude = target;
						}
						// The reference is kept at or above resolution, so the centre value never
						// goes below one resolution step.
						if (referenceMagnitude - resolution < 0) referenceMagnitude = resolution;
						if (referenceMagnitude != fieldReading) {
							if (rangeMode == 0) {
								// The assignment sits inside Math.abs: the rate is twice the
								// remaining gap per second, but never slower than one rung (0.01)
								// per second, so small gaps still close. Example: a gap of 0.003
								// gives 0.006/s, which is raised to 0.01/s.
								if (Math.abs( autoscaleRate = 2 * (referenceMagnitude - fieldReading) ) < 0.01) autoscaleRate = 0.01f * Math.signum( autoscaleRate);
							}
							if (rangeMode == 1) {
								if (Math.abs( autoscaleRate = 2 * (referenceMagnitude - fieldReading) ) < 0.1) autoscaleRate = 0.1f * Math.signum( autoscaleRate);
							}
							if (rangeMode == 2) {
								if (Math.abs( autoscaleRate = 2 * (referenceMagnitude - fieldReading) ) < 1) autoscaleRate = 1f * Math.signum( autoscaleRate);
							}
							if (rangeMode == 3) {
								if (Math.abs( autoscaleRate = 2 * (referenceMagnitude - fieldReading) ) < 10) autoscaleRate = 10f * Math.signum( autoscaleRate);
							}

							if (fieldReading < referenceMagnitude) {
								// The step is clamped to the target on the next line, so a long
								// frame (large timeSeconds) can never carry the reference past
								// referenceMagnitude.
								fieldReading += autoscaleRate * timeSeconds;
								if (fieldReading > referenceMagnitude) fieldReading = referenceMagnitude;
							} else {
								fieldReading += autoscaleRate * timeSeconds;
								if (fieldReading < referenceMagnitude) fieldReading = referenceMagnitude;
							}
						}

						// Needle angle is in degrees. Each mode's factor makes one rung equal 10
						// degrees: 0.01 × 1000, 0.1 × 100, 1 × 10 and 10 × 1.
						if (rangeMode == 0) needleTarget = (fieldMagnitude - fieldReading) * 1000;
						if (rangeMode == 1) needleTarget = (fieldMagnitude - fieldReading) * 100;
						if (rangeMode == 2) needleTarget = (fieldMagnitude - fieldReading) * 10;
						if (rangeMode == 3) needleTarget = (fieldMagnitude - fieldReading) * 1;
						// The needle is limited to ±35 degrees, which is ±3.5 rungs either side of
						// the dial's centre value.
						if (needleTarget > 35) needleTarget = 35;
						if (needleTarget < -35) needleTarget = -35;
						if (needleTarget != needleAngle) {
							// The needle moves at 8 times the remaining angle per second, with a
							// floor of 20 degrees per second. Example: a 30 degree gap gives
							// 240°/s, and a 2 degree gap gives 16, which is raised to 20°/s.
							if (Math.abs( needleSpeed = 8 * (needleTarget - needleAngle) ) < 20f) needleSpeed = 20f * Math.signum( needleSpeed);
							if (needleAngle < needleTarget) {
								needleAngle += needleSpeed * timeSeconds;
								if (needleAngle > needleTarget) needleAngle = needleTarget;
							} else {
								needleAngle += needleSpeed * timeSeconds;
								if (needleAngle < needleTarget) needleAngle = needleTarget;
							}
						}

						drawScale();

						float markerAngle = 0;
						if (rangeMode == 0) markerAngle = (minField - fieldReading) * 1000;
						if (rangeMode == 1) markerAngle = (minField - fieldReading) * 100;
						if (rangeMode == 2) markerAngle = (minField - fieldReading) * 10;
						if (rangeMode == 3) markerAngle = (minField - fieldReading) * 1;
						// The min marker is drawn only while it is within 40 degrees below centre,
						// so it disappears once the range has moved past it.
						if (markerAngle > -40) {
							dialMatrix.reset();
							// The rotation is about the pivot in bitmap coordinates and comes
							// before the translate. Swapping the order would need the pivot given
							// in screen coordinates instead.
							dialMatrix.postRotate( markerAngle, dialCenterX, dialCenterY + dialOffsetY);
							dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
							canvas.drawBitmap(bitmap, dialMatrix, alphaFilterPaint);
						}

						if (rangeMode == 0) markerAngle = (maxField - fieldReading) * 1000;
						if (rangeMode == 1) markerAngle = (maxField - fieldReading) * 100;
						if (rangeMode == 2) markerAngle = (maxField - fieldReading) * 10;
						if (rangeMode == 3) markerAngle = (maxField - fieldReading) * 1;
						// The max marker is hidden once it sits 40 degrees or more above centre.
						if (markerAngle < 40) {
							dialMatrix.reset();
							dialMatrix.postRotate( markerAngle, dialCenterX, dialCenterY + dialOffsetY);
							dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
							canvas.drawBitmap(bitmap, dialMatrix, alphaFilterPaint);
						}
					}

					// Logarithmic scale
					else {
						// log10(0) is −Infinity, so a zero field keeps this small placeholder
						// instead of being passed to log10.
						logField = 0.0001f;
						if (fieldMagnitude != 0) {
							if (microTeslaMode == 0) logField = (float) Math.log10(fieldMagnitude);
							// Multiplying by 100 converts gauss to µT (1 G = 100 µT), so the log
							// scale reads in the selected unit.
							if (microTeslaMode == 1) logField = (float) Math.log10(fieldMagnitude * 100);
						}
						float value = logField;
						// The log dial uses 16.5 degrees per decade, so the ±35 degree travel
						// spans about 2.1 decades either side of scaleOffset.
						needleTarget = (value - scaleOffset) * 16.5f;
						// Both checks pin the needle at the low stop for fields below 1 µT. In µT
						// mode that is log10 < 0, and in gauss mode log10 < −2, because 0.01 G
						// equals 1 µT.
						if (microTeslaMode == 1 && value < 0) needleTarget = -35;
						if (microTeslaMode == 0 && value < -2) needleTarget = -35;
						if (needleTarget > 35) needleTarget = 35;
						if (needleTarget < -35) needleTarget = -35;
						// The two clamps above let NaN through, because every comparison with NaN
						// is false. log10 of a negative value yields NaN.
						if (!(needleTarget >= -35 && needleTarget <= 35)) needleTarget = -35;  // also catches NaN
						if (needleTarget != needleAngle) {
							if (Math.abs( needleSpeed = 8 * (needleTarget - needleAngle) ) < 20f) needleSpeed = 20f * Math.signum( needleSpeed);
							if (needleAngle < needleTarget) {
								needleAngle += needleSpeed * timeSeconds;
								if (needleAngle > needleTarget) needleAngle = needleTarget;
							} else {
								needleAngle += needleSpeed * timeSeconds;
								if (needleAngle < needleTarget) needleAngle = needleTarget;
							}
						}

						drawLogScale();

						value = 0.0001f;
						if (minField != 0) {
							if (microTeslaMode == 0) value = (float) Math.log10(minField);
							if (microTeslaMode == 1) value = (float) Math.log10(minField * 100);
						}
						float markerAngle = (value - scaleOffset) * 16.5f;
						if (microTeslaMode == 1 && value < 0) markerAngle = -35;
						if (microTeslaMode == 0 && value < -2) markerAngle = -35;
						if (markerAngle > -40) {
							dialMatrix.reset();
							dialMatrix.postRotate( markerAngle, dialCenterX, dialCenterY + dialOffsetY);
							dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
							canvas.drawBitmap(bitmap, dialMatrix, alphaFilterPaint);
						}

						value = 0.0001f;
						if (maxField != 0) {
							if (microTeslaMode == 0) value = (float) Math.log10(maxField);
							if (microTeslaMode == 1) value = (float) Math.log10(maxField * 100);
						}
						markerAngle = (value - scaleOffset) * 16.5f;
						if (markerAngle < 40) {
							dialMatrix.reset();
							dialMatrix.postRotate( markerAngle, dialCenterX, dialCenterY + dialOffsetY);
							dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
							canvas.drawBitmap(bitmap, dialMatrix, alphaFilterPaint);
						}
					}

					dialMatrix.reset();
					dialMatrix.postRotate( needleAngle, dialCenterX, dialCenterY + dialOffsetY);
					dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
					// The live needle is drawn last with no paint, at full opacity, over the
					// translucent min and max markers.
					canvas.drawBitmap(bitmap, dialMatrix, null);


					// Read the clock
					if (sensorReady && ! rotationLocked) {
						final long now = System.currentTimeMillis();
						// elapsedSeconds is frozen while rotationLocked is set or the sensor is
						// not ready. calibrationElapsed is subtracted from the time since
						// startTime.
						elapsedSeconds = (now - startTime - calibrationElapsed) * 0.001f;
					}

					// Drawn after the dial, needle and markers, so it covers them wherever it is
					// opaque.
					canvas.drawBitmap( backgroundBitmap, backgroundX, backgroundY, null);

					String s;
					String unit = " ";
					String shortUnit = " ";

					if (microTeslaMode == 0) {
						unit += "Gauss";
						shortUnit += "gs";
					}
					if (microTeslaMode == 1) {
						unit += "\u00B5Tesla";
						shortUnit += "\u00B5T";
					}
					// Gauss is shown with 3 decimals and µT with 1 decimal of the value × 100.
					// Example: 0.512 G reads "B = 51.2 µTesla". The default locale may use a comma
					// as the decimal separator.
					if (microTeslaMode == 0) s = "B = " + String.format(Locale.getDefault(),"%.3f", fieldMagnitude) + unit;
					else s = "B = " + String.format(Locale.getDefault(),"%.1f", fieldMagnitude * 100)  + unit;
					float pan = readingPaint.measureText(s) * 0.5f;
					canvas.drawText(s, centerX - pan, valueTextY, readingPaint);
					detailText = s + "\n";

					// Numbers are shown only when maxField > −1 and minField < 100000. Otherwise
					// the line keeps its labels with blank gaps.
					if (maxField > -1  && minField < 100000) {
						if (microTeslaMode == 0) s = ("Max = " + String.format(Locale.getDefault(),"%.3f", maxField)) +
								",  Min = " + String.format(Locale.getDefault(),"%.3f", minField) + unit;
						else s = ("Max = " + String.format(Locale.getDefault(),"%.1f", maxField * 100)) +
								",  Min = " + String.format(Locale.getDefault(),"%.1f", minField * 100) + unit;
						pan = cyanHeadingTextPaint.measureText(s) * 0.5f;
						canvas.drawText(s, centerX - pan, maxMinY, cyanHeadingTextPaint);
					} else {
						s = ("Max =     ") + unit;
						s += (",  Min =     ") + unit;
						pan = cyanHeadingTextPaint.measureText(s) * 0.5f;
						canvas.drawText(s, centerX - pan, maxMinY, cyanHeadingTextPaint);
					}
					detailText += s + "\n";

					if (microTeslaMode == 0) s = "Average = " + String.format(Locale.getDefault(),"%.4f", averageField) + unit;
					else s = "Average = " + String.format(Locale.getDefault(),"%.2f", averageField * 100)  + unit;

					String t;
					// Under 20 s tenths are shown, and after that whole seconds rounded down.
					// Example: 7.46 shows "7.5", and 23.9 shows "23".
					if (elapsedSeconds < 20f) t = "  ( " + String.format(Locale.getDefault(),"%.1f", elapsedSeconds) + " s )";
					else t = "  ( " + String.valueOf((int) Math.floor( elapsedSeconds)) + " s )";
					// Two paints are used, so the pair is centred by half their combined width and
					// t is drawn right after the measured width of s.
					pan = averagePaint.measureText(s) * 0.5f + sageHeadingTextPaint.measureText(t) * 0.5f;
					float pan2 = averagePaint.measureText(s);
					canvas.drawText(s, centerX - pan, averageTextY, averagePaint);
					canvas.drawText(t, centerX - pan + pan2, averageTextY, sageHeadingTextPaint);
					detailText += s + t;

					// statusText receives the three lines built above, with newlines between them.
					statusText = detailText;


					// Manual graph scaling from touch: one pointer pans and two pointers zoom. The
					// range saved in savedMinimum/savedMaximum is the base.
					if (graphAutoscale == false && pointerCount > 0) {
						float f = 1f;
						float h = 0.5f;
						if (pointerCount == 2) {
							// Both spans are floored at 20 px, so a near-zero pinch cannot blow up
							// the ratio. f is the B span divided by the A span.
							f = Math.abs( graphMaxB - graphMinB); if (f < 20) f =20;
							float span = Math.abs( graphMaxA - graphMinA); if (span < 20) span = 20;
							f /= span;
							// h is the A pair's midpoint as a fraction of panel height, measured
							// from the top.
							h = ((graphMaxA + graphMinA) * 0.5f - panelTop) / panelHeight;
						}
						float g = 0;
						if (pointerCount == 1) {
							g = (graphMinA - graphMinB) / panelHeight;
						}

						// Shifting
						float len = savedMaximum - savedMinimum;
						// Screen y grows downward, so (1 − h) maps the touch point onto the value
						// range. Example: range 0..100 with h = 0.5 gives centre 50.
						float center  = len * (1 - h) + savedMinimum;
						float shifted = len * g + center;

						// Zooming
						defaultMinimum = shifted - (center - savedMinimum) * f;
						// Distances from the centre are scaled by f. Example: 0..100 with centre
						// 50 and f = 2 gives −50..150. A one-finger drag with g = 0.1 and f = 1
						// gives 10..110.
						defaultMaximum = shifted + (savedMaximum - center) * f;
					}


					// Orientation display
					if (digDisplayMode == 0) {
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, blackFillPaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, graphFramePaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, frameBorderPaint);

						canvas.drawBitmap(compassDialBitmap, needleBitmapX, needleBitmapY, null);

						// Only negative results are wrapped. Example: azimuth 120 gives −30, which
						// becomes 330. Results of 360 or more are left as they are.
						float heading = 90 - azimuthDegrees;

						while (heading < 0) heading += 360f;

						compassMatrix.reset();
						compassMatrix.postRotate( heading, compassPivotX, compassPivotY);
						compassMatrix.postTranslate(compassX - compassPivotX, needleBitmapY);
						canvas.drawBitmap(compassNeedleBitmap, compassMatrix, null);

						orientationLabelPaint.measureText("Orientation");
						canvas.drawText("Orientation", panelLeft + statusTextSize * 0.5f, labelY, orientationLabelPaint);
						s = String.format(Locale.getDefault(),"%.1f", heading) + "\u00B0";
						orientationValuePaint.measureText(s);
						canvas.drawText(s, panelLeft + statusTextSize * 0.5f, valueY, orientationValuePaint);


						float hpan = orientationLabelPaint.measureText("Inclination");
						canvas.drawText("Inclination", panelLeft + panelWidth - statusTextSize * 0.5f - hpan, labelY, orientationLabelPaint);
						s = String.format(Locale.getDefault(),"%.1f", elevationDegrees) + "\u00B0";
						float wpan = orientationValuePaint.measureText(s);
						canvas.drawText(s, panelLeft + panelWidth - statusTextSize * 0.5f - wpan, valueY, orientationValuePaint);
					}
					// Graph display
					if (digDisplayMode == 1) {

						if (graphAutoscale) {
							// The newest sample sits at recordIndex − 1 in a 200-slot ring.
							// Autoscale scans back over the last 100 samples (sampleMode 0) or
							// 200, or fewer if fewer are recorded.
							int num = 200;
							if (sampleMode == 0) num = 100;
							int i = recordIndex - 1;
							if (i < 0) i += 200;
							int c = recordCount;
							if (c > num) c = num;
							float lowest = 100000;
							float highest = 0;
							while (c > 0) {
								// The highest value considers only the magnitude, while the lowest
								// also includes each axis, since components can go below the
								// magnitude or negative.
								if (recordedMagnitude[i] > highest) highest = recordedMagnitude[i];
								if (recordedMagnitude[i] < lowest) lowest = recordedMagnitude[i];
								if (recordedFieldX[i] < lowest) lowest = recordedFieldX[i];
								if (recordedFieldY[i] < lowest) lowest = recordedFieldY[i];
								if (recordedFieldZ[i] < lowest) lowest = recordedFieldZ[i];
								i--;
								if (i < 0) i += 200;
								c--;
							}
							float low = (int) (Math.floor( lowest * 1) * 1);
							float high = (int) (Math.ceil( highest * 1) * 1);
							// Hysteresis keeps the minimum within 1.5 below the floored lowest
							// value and the maximum within 1.5 above the ceiled highest, so the
							// axis does not rescale every frame. Example: lowest −3.2 gives low
							// −4. A minimum of −3 becomes −5, and a minimum of −6 becomes −4.
							if (defaultMinimum > low) defaultMinimum = low - 1;
							if (defaultMinimum < low - 1.5f) defaultMinimum = low;
							if (defaultMaximum > high + 1.5f) defaultMaximum = high;
							if (defaultMaximum < high) defaultMaximum = high + 1;
						}

						// The range is held to ±30000 and kept at least 1 wide, so the divisions
						// by diff below stay finite.
						if (defaultMaximum > 30000) defaultMaximum = 30000;
						if (defaultMinimum < -30000) defaultMinimum = -30000;
						float diff = defaultMaximum - defaultMinimum;
						if (diff < 1) {
							defaultMinimum = defaultMaximum - 1;
							diff = defaultMaximum - defaultMinimum;
						}
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, blackFillPaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, graphFramePaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, frameBorderPaint);
						canvas.drawRect(graphLeftX, graphTopY, graphLeftX + graphWidth, graphBottomY, blackStrokeLinePaint);

						// The grid step is a whole number of units giving at most about 12 lines.
						// Example: diff 30 gives step 3, and diff 5 gives step 1.
						float gridStep = (float) (Math.ceil( diff / 12) * 1);
						float gridPixels = graphHeight * gridStep / diff;
						// The first labelled line is the smallest multiple of the step at or above
						// the minimum. Example: min −4.3 with step 3 gives −3.
						int h = (int) (Math.ceil( defaultMinimum / gridStep) * gridStep);
						float y = graphBottomY - (h - defaultMinimum) / diff * graphHeight;
						while (h <= defaultMaximum) {
							if (microTeslaMode == 0) {
								s = String.valueOf(h);
								float span = slateTextPaint.measureText( s);
								canvas.drawText(s, graphLeftX - span - 5, statusTextSize * 0.35f + y, slateTextPaint);
							} else {
								// Grid labels in µT mode are the gauss value × 100.
								s = String.valueOf(h * 100);
								float span = slateTextPaint.measureText( s);
								canvas.drawText(s, graphLeftX - span - 5, statusTextSize * 0.35f + y, slateTextPaint);
							}
							h += gridStep;
							canvas.drawLine(graphLeftX, y, graphLeftX + graphWidth, y, blueGrayStrokePaint);
							y -= gridPixels;
						}

						if (microTeslaMode == 0) s = "Gauss";
						if (microTeslaMode == 1) s = "\u00B5 Tesla";
						float wide2 = orangeTextPaint.measureText(s) * .5f;
						float left = (int) (statusTextSize * 0.5f) + panelLeft;
						float right = (int) (statusTextSize * 1.5f) + panelLeft;
						float x = panelLeft + statusTextSize;
						float middle = (int) (graphTopY + graphHeight * 0.5f);
						// The alpha ramp rises from 0 at the right edge of the strip toward 255 at
						// its left, over one statusTextSize of width. Example: 20 px gives steps
						// of 12, ending at 228.
						int fade = (int) Math.floor( 255f / (right - left));
						int shade = 0;
						while (right > left) {
							blueGrayAlphaStrokePaint.setAlpha(shade);
							canvas.drawLine(right, middle - wide2 - 2, right, middle + wide2 + 2, blueGrayAlphaStrokePaint);
							right--;
							shade += fade;
						}
						labelPath.reset();
						// The path runs bottom to top, so the unit label reads upward. Its length
						// covers the measured text width with a little spare.
						labelPath.moveTo(x, middle + wide2);
						labelPath.lineTo(x, middle - wide2 * 1.1f);
						canvas.drawTextOnPath( s, labelPath, 0, 0, orangeTextPaint);

						pan = slateTextPaint.measureText("Time \u27A0 ");
						canvas.drawText("Time \u27A0 ", graphLeftX + graphWidth - pan, graphBottomY + statusTextSize * 1.4f, orangeTextPaint);  // Time arrow

						// This waits, in 1 ms sleeps, for any write into the record arrays to
						// finish. recordLocked then stays set until the readouts below are drawn.
						while (updating) {   // Wait until the new data has been added to the arrays
							try { Thread.sleep(1); } catch (InterruptedException e){ }
						}
						recordLocked = true;

						int dm = 200;
						if (sampleMode == 0) dm = 100;
						// dm + 2 slots leave one spacing of margin, so dm samples fit inside the
						// graph width.
						float spacing = graphWidth / (dm + 2f);
						int recIndex = recordIndex - 1;
						if (recIndex < 0) recIndex += 200;

						// Every point is clamped to the graph's top and bottom, so out-of-range
						// samples draw along the edge.
						float y0 = graphBottomY - (recordedMagnitude[recIndex] - defaultMinimum) / diff * graphHeight;
						float rightEdge = graphWidth + graphLeftX - spacing;
						if (y0 <= graphTopY) y0 = graphTopY;
						if (y0 > graphBottomY) y0 = graphBottomY;

						float yy0 = graphBottomY - (recordedFieldX[recIndex] - defaultMinimum) / diff * graphHeight;
						if (yy0 <= graphTopY) yy0 = graphTopY;
						if (yy0 > graphBottomY) yy0 = graphBottomY;

						float yyy0 = graphBottomY - (recordedFieldY[recIndex] - defaultMinimum) / diff * graphHeight;
						if (yyy0 <= graphTopY) yyy0 = graphTopY;
						if (yyy0 > graphBottomY) yyy0 = graphBottomY;

						float zzz0 = graphBottomY - graphHeight * ((recordedFieldZ[recIndex] - defaultMinimum) / diff);
						if (zzz0 <= graphTopY) zzz0 = graphTopY;
						if (zzz0 > graphBottomY) zzz0 = graphBottomY;

						float x0;
						// With fewer samples than slots, the trace starts at recordCount × spacing
						// and draws recordCount − 1 segments. Once full, the newest point is
						// anchored one spacing from the right edge.
						if (recordCount < dm) {
							x0 = graphLeftX + recordCount * spacing;
							dm = recordCount;
						} else x0 = rightEdge;
						// n points make n − 1 segments. Drawing walks from the newest point
						// leftward to older ones.
						dm--;
						while (dm > 0) {
							float x1 = x0 - spacing;

							float yy1 = graphBottomY - graphHeight * ((recordedFieldX[recIndex] - defaultMinimum) / diff);
							if (yy1 <= graphTopY) yy1 = graphTopY;
							if (yy1 > graphBottomY) yy1 = graphBottomY;
							canvas.drawLine(x0, yy0, x1, yy1, xAxisLinePaint);

							float yyy1 = graphBottomY - graphHeight * ((recordedFieldY[recIndex] - defaultMinimum) / diff);
							if (yyy1 <= graphTopY) yyy1 = graphTopY;
							if (yyy1 > graphBottomY) yyy1 = graphBottomY;
							canvas.drawLine(x0, yyy0, x1, yyy1, yAxisLinePaint);

							float zzz1 = graphBottomY - graphHeight * ((recordedFieldZ[recIndex] - defaultMinimum) / diff);
							if (zzz1 <= graphTopY) zzz1 = graphTopY;
							if (zzz1 > graphBottomY) zzz1 = graphBottomY;
							canvas.drawLine(x0, zzz0, x1, zzz1, zAxisLinePaint);

							float vvv = graphBottomY - graphHeight * ((recordedMagnitude[recIndex] - defaultMinimum) / diff);
							if (vvv <= graphTopY) vvv = graphTopY;
							if (vvv > graphBottomY) vvv = graphBottomY;
							canvas.drawLine(x0, y0, x1, vvv, graphMeasurePaint);

							// Steps back one sample, wrapping in the 200-slot ring.
							recIndex--;
							if (recIndex < 0) recIndex += 200;
							dm--;

							// Each segment's end becomes the next one's start, so the traces stay
							// continuous.
							y0 = vvv;
							x0 = x1;
							zzz0 = zzz1;
							yy0 = yy1;
							yyy0 = yyy1;
						}

						if (microTeslaMode == 0) s = "Bx = " + String.format(Locale.getDefault(),"%.3f", fieldX) + shortUnit;
						else s = "Bx = " + String.format(Locale.getDefault(),"%.1f", fieldX * 100)  + shortUnit;
						canvas.drawText( s, panelLeft + statusTextSize * 0.5f, panelTop + statusTextSize * 1.4f, bxTextPaint);

						if (microTeslaMode == 0) s = "By = " + String.format(Locale.getDefault(),"%.3f", fieldY) + shortUnit;
						else s = "By = " + String.format(Locale.getDefault(),"%.1f", fieldY * 100)  + shortUnit;
						pan = byTextPaint.measureText(s);
						canvas.drawText( s, panelLeft + (panelWidth - pan) * 0.5f, panelTop + statusTextSize * 1.4f, byTextPaint);

						if (microTeslaMode == 0) s = "Bz = " + String.format(Locale.getDefault(),"%.3f", fieldZ) + shortUnit;
						else s = "Bz = " + String.format(Locale.getDefault(),"%.1f", fieldZ * 100) + shortUnit;
						wide2 = blueStatusTextPaint.measureText(s);
						canvas.drawText(s, panelLeft + panelWidth - statusTextSize * 0.5f - wide2, panelTop + statusTextSize * 1.4f, blueStatusTextPaint);

						recordLocked = false;
					}

					// Calibrate display
					if (digDisplayMode == 2) {
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, blackFillPaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, graphFramePaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, frameBorderPaint);

						// Text
						canvas.drawText("Calibrate against known Flux Density (B)", calTextX, panelTop + panelHeight * 0.08f, calInfoTextPaint);
						canvas.drawText("1) Measure B  2) Enter actual B", calTextX, panelTop + panelHeight * 0.16f, calInfoTextPaint);

						// Draw buttons and table lines
						canvas.drawRect(calLeftX, calRow1Y, pointColumnLeft, calBottomY, calButtonPaint);
						canvas.drawRect(pointColumnLeft, calTopY, actualColumnRight, calBottomY, calButtonPaint);

						canvas.drawLine(pointColumnLeft, calTopY, actualColumnRight, calTopY, tableShadowPaint);
						canvas.drawLine(pointColumnLeft, calTopY, actualColumnRight, calTopY, axisStrokePaint);

						canvas.drawLine(calLeftX, calRow1Y, actualColumnRight, calRow1Y, tableShadowPaint);
						canvas.drawLine(calLeftX, calRow1Y, actualColumnRight, calRow1Y, axisStrokePaint);
						canvas.drawLine(calLeftX, calRow2Y, actualColumnRight, calRow2Y, tableShadowPaint);
						canvas.drawLine(calLeftX, calRow2Y, actualColumnRight, calRow2Y, axisStrokePaint);
						canvas.drawLine(calLeftX, calRow3Y, actualColumnRight, calRow3Y, tableShadowPaint);
						canvas.drawLine(calLeftX, calRow3Y, actualColumnRight, calRow3Y, axisStrokePaint);
						canvas.drawLine(calLeftX, calRow1Y, calLeftX, calBottomY, tableShadowPaint);
						canvas.drawLine(calLeftX, calRow1Y, calLeftX, calBottomY, axisStrokePaint);
						canvas.drawLine(pointColumnLeft, calTopY, pointColumnLeft, calBottomY, tableShadowPaint);
						canvas.drawLine(pointColumnLeft, calTopY, pointColumnLeft, calBottomY, axisStrokePaint);
						canvas.drawLine(actualColumnLeft, calTopY, actualColumnLeft, calBottomY, tableShadowPaint);
						canvas.drawLine(actualColumnLeft, calTopY, actualColumnLeft, calBottomY, axisStrokePaint);
						canvas.drawLine(actualColumnRight, calTopY, actualColumnRight, calBottomY, tableShadowPaint);
						canvas.drawLine(actualColumnRight, calTopY, actualColumnRight, calBottomY, axisStrokePaint);

						// Measured/Actual header
						float wide = (actualColumnLeft - pointColumnLeft - calHeaderPaint.measureText("Measured")) * 0.5f;
						canvas.drawText("Measured", pointColumnLeft + wide, calTopY + calTextSize * 0.14f, calHeaderPaint);
						wide = (actualColumnRight - actualColumnLeft - calHeaderPaint.measureText("Actual")) * 0.5f;
						canvas.drawText("Actual", actualColumnLeft + wide, calTopY + calTextSize * 0.14f, calHeaderPaint);

						// Point1
						wide = (pointColumnLeft - calLeftX - grayTextPaintA.measureText("Point 1")) * 0.5f;
						// axisState for the selected axis marks the current row, with 0 for point
						// 1 and 1 for point 2. actualCount decides whether "Tap To Measure" or
						// "Tap To Enter" is prompted.
						if (axisState[calibrationAxis] == 0) {
							canvas.drawText("Point 1", calLeftX + wide, calRow1Y + calTextSize * 0.18f, beigeTextPaintA);
							if (actualCount[calibrationAxis] == 0) {
								if (! calibrating2) {
									float tap = (actualColumnLeft - pointColumnLeft - tapTextPaint.measureText("Tap To")) * 0.5f;
									float action = (actualColumnLeft - pointColumnLeft - tapTextPaint.measureText("Measure")) * 0.5f;
									canvas.drawText("Tap To", pointColumnLeft + tap, calRow1Y + calTextSize * 0.12f, tapTextPaint);
									canvas.drawText("Measure", pointColumnLeft + action, calRow1Y + calTextSize * 0.23f, tapTextPaint);
								}
							} else {
								float tap = (actualColumnRight - actualColumnLeft - tapTextPaint.measureText("Tap To")) * 0.5f;
								float action = (actualColumnRight - actualColumnLeft - tapTextPaint.measureText("Enter")) * 0.5f;
								canvas.drawText("Tap To", actualColumnLeft + tap, calRow1Y + calTextSize * 0.12f, tapTextPaint);
								canvas.drawText("Enter", actualColumnLeft + action, calRow1Y + calTextSize * 0.23f, tapTextPaint);
							}
						} else canvas.drawText("Point 1", calLeftX + wide, calRow1Y + calTextSize * 0.18f, grayTextPaintA);

						// Point2
						float wide1 = (pointColumnLeft - calLeftX - grayTextPaintA.measureText("Point 2")) * 0.5f;
						float wide2 = (pointColumnLeft - calLeftX - grayTextPaintB.measureText("(Optional)")) * 0.5f;
						if (axisState[calibrationAxis] == 1) {
							canvas.drawText("Point 2", calLeftX + wide1, calRow2Y + calTextSize * 0.13f, beigeTextPaintA);
							canvas.drawText("(Optional)", calLeftX + wide2, calRow2Y + calTextSize * 0.22f, beigeTextPaintB);
							if (actualCount[calibrationAxis] == 1) {
								if (! calibrating2) {
									float tap = (actualColumnLeft - pointColumnLeft - tapTextPaint.measureText("Tap To")) * 0.5f;
									float action = (actualColumnLeft - pointColumnLeft - tapTextPaint.measureText("Measure")) * 0.5f;
									canvas.drawText("Tap To", pointColumnLeft + tap, calRow2Y + calTextSize * 0.12f, tapTextPaint);
									canvas.drawText("Measure", pointColumnLeft + action, calRow2Y + calTextSize * 0.23f, tapTextPaint);
								}
							} else {
								float tap = (actualColumnRight - actualColumnLeft - tapTextPaint.measureText("Tap To")) * 0.5f;
								float action = (actualColumnRight - actualColumnLeft - tapTextPaint.measureText("Enter")) * 0.5f;
								canvas.drawText("Tap To", actualColumnLeft + tap, calRow2Y + calTextSize * 0.12f, tapTextPaint);
								canvas.drawText("Enter", actualColumnLeft + action, calRow2Y + calTextSize * 0.23f, tapTextPaint);
							}
						} else {
							canvas.drawText("Point 2", calLeftX + wide1, calRow2Y + calTextSize * 0.13f, grayTextPaintA);
							canvas.drawText("(Optional)", calLeftX + wide2, calRow2Y + calTextSize * 0.22f, grayTextPaintB);
						}

						// The measured value is hidden while that same step is being taken
						// (calibrating2 with a matching calibrationStep).
						if (actualCount[calibrationAxis] > 0  &&  ! (calibrating2  &&  calibrationStep == 1)) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", sensorValues[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", sensorValues[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnLeft - pointColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, pointColumnLeft + valuePan, calRow1Y + calTextSize * 0.18f, paleGreenTextPaint);
						}
						if (axisState[calibrationAxis] > 0) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", actualField1[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", actualField1[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnRight - actualColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, actualColumnLeft + valuePan, calRow1Y + calTextSize * 0.18f, paleGreenTextPaint);
						}
						if (actualCount[calibrationAxis] > 1  &&  ! (calibrating2  &&  calibrationStep == 2)) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", measuredField2[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", measuredField2[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnLeft - pointColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, pointColumnLeft + valuePan, calRow2Y + calTextSize * 0.18f, paleGreenTextPaint);
						}
						if (axisState[calibrationAxis] > 1) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", actualField3[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", actualField3[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnRight - actualColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, actualColumnLeft + valuePan, calRow2Y + calTextSize * 0.18f, paleGreenTextPaint);
						}

						if (calibrating2) {
							float x = pointColumnLeft + (actualColumnLeft - pointColumnLeft) * 0.25f;
							float y;
							float lineLength;
							// The progress ring sits a quarter of the way into the Measured
							// column, in row 2 for step 2 and in row 1 otherwise.
							if (calibrationStep == 2) {
								y = (calRow3Y - calRow2Y) * 0.5f + calRow2Y;
								lineLength = (calRow3Y - calRow2Y) * 0.35f;
							} else {
								y = (calRow2Y - calRow1Y) * 0.5f + calRow1Y;
								lineLength = 0.35f * (calRow3Y - calRow2Y);
							}

							// Apply delay of > 0 seconds
							if (calibrationSeconds > 0f  &&  ! calibrationStarted) {
								long now = System.currentTimeMillis();
								float proportion = (now - delayStartTime) / (calibrationSeconds * 1000f);
								if (proportion < 0) proportion = 0;
								if (proportion > 1) proportion = 1;
								int delayAngle = (int) (proportion * 360f);
								float textX = lineLength * 1.5f + x;
								canvas.drawText("Delay", textX, y - calTextSize * 0.01f, delayTextPaint);
								s = String.format(Locale.getDefault(),"%.1f", (1f - proportion) * calibrationSeconds) + " s ";
								canvas.drawText(s, textX, calTextSize * 0.09f + y, delayTextPaint);
								// There are 72 ticks, one every 5 degrees, starting at the top
								// (−90 degrees) and running clockwise because screen y points
								// down. Example: 1 s into a 4 s delay gives 0.25, so 90 degrees,
								// 18 lit ticks and "3.0 s" shown.
								for (float angle = 0; angle < 360; angle += 5) {
									if (angle < delayAngle) delayArcPaint.setAlpha(255);
									else delayArcPaint.setAlpha(35);
									final float radians = (float) ((angle - 90) / 180f * Math.PI);
									final double arcRadius = 1.1f * lineLength;
									float cx = (float) (arcRadius * Math.cos(radians));
									float cy = (float) (arcRadius * Math.sin(radians));
									canvas.drawLine(x + cx, y + cy, x + cx * 0.7f, y + cy * 0.7f, delayArcPaint);
								}
							}

							// Apply averaging
							if (calibrationStarted) {
								long now = System.currentTimeMillis();
								float proportion = (now - averageStartTime) / (toneDurationSeconds * 1000f);
								if (proportion < 0) proportion = 0;
								if (proportion > 1) proportion = 1;
								int angle = (int) (proportion * 360f);
								s = String.format(Locale.getDefault(),"%.1f", (1f - proportion) * toneDurationSeconds) + " s ";
								canvas.drawText(s, 1.5f * lineLength + x, calTextSize * 0.04f + y, averageTextPaint);
								for (float count = 0; count < 360; count += 5) {
									if (count < angle) averageArcPaint.setAlpha(255);
									else averageArcPaint.setAlpha(35);
									final float radians = (float) ((count - 90) / 180f * Math.PI);
									final double arcRadius = 1.1f * lineLength;
									float cx = (float) (arcRadius * Math.cos(radians));
									float cy = (float) (arcRadius * Math.sin(radians));
									canvas.drawLine(x + cx, y + cy, x + cx * 0.7f, y + cy * 0.7f, averageArcPaint);
								}
							}
						}

						// Set CAL
						if (setCalPressed) {
							canvas.drawRect(setCalLeft, setCalTop, setCalLeft + setCalWidth, setCalTop + setCalHeight, oliveFillPaint);
							canvas.drawText("Set CAL", setCalTextX, panelTop + panelHeight * 0.915f, calPressedPaint);
							// The pressed look lasts until the first frame more than 250 ms after
							// the press. This drawing code is what clears the flag.
							if (System.currentTimeMillis() - setCalPressTime > 250) setCalPressed = false;
						} else if (axisState[0] <= 0  &&  axisState[1] <= 0  &&  axisState[2] <= 0) {
							canvas.drawRect(setCalLeft, setCalTop, setCalLeft + setCalWidth, setCalTop + setCalHeight, calButtonPaint);
							canvas.drawText("Set CAL", setCalTextX, panelTop + panelHeight * 0.915f, calDisabledTextPaint);
						} else {
							canvas.drawRect(setCalLeft, setCalTop, setCalLeft + setCalWidth, setCalTop + setCalHeight, calButtonPaint);
							canvas.drawText("Set CAL", setCalTextX, panelTop + panelHeight * 0.915f, disabledTextPaint);
						}
						// Clear CAL
						if (clearCalPressed) {
							canvas.drawRect(clearCalLeft, clearCalTop, clearCalLeft + clearCalWidth, clearCalTop + clearCalHeight, oliveFillPaint);
							canvas.drawText("Clear CAL", clearCalTextX, panelTop + panelHeight * 0.915f, calPressedPaint);
							if (System.currentTimeMillis() - clearCalTouchTime > 250) clearCalPressed = false;
						} else {
							canvas.drawRect(clearCalLeft, clearCalTop, clearCalLeft + clearCalWidth, clearCalTop + clearCalHeight, calButtonPaint);
							canvas.drawText("Clear CAL", clearCalTextX, panelTop + panelHeight * 0.915f, disabledTextPaint);
						}
						if (cancelPressed) {
							canvas.drawRect(cancelLeft, cancelTop, cancelLeft + cancelWidth, cancelTop + cancelHeight, oliveFillPaint);
							canvas.drawText("Cancel", cancelTextX, panelTop + panelHeight * 0.915f, calPressedPaint);
							if (System.currentTimeMillis() - cancelTouchTime > 250) cancelPressed = false;
						} else {
							canvas.drawRect(cancelLeft, cancelTop, cancelLeft + cancelWidth, cancelTop + cancelHeight, calButtonPaint);
							canvas.drawText("Cancel", cancelTextX, panelTop + panelHeight * 0.915f, disabledTextPaint);
						}

						// x-axis
						if (axisXSelectPending) {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, oliveFillPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, calPressedPaint);
							if (System.currentTimeMillis() - axisXSelectTime > 250) axisXSelectPending = false;
						} else if (calibrating2) {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, calButtonPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, calDisabledTextPaint);
						} else if (calibrationAxis == 0) {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, bxHighlightPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, bxActivePaint);
						} else {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, calButtonPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, disabledTextPaint);
						}

						// y-axis
						if (axisYSelectPending) {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, oliveFillPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, calPressedPaint);
							if (System.currentTimeMillis() - axisYSelectTime > 250) axisYSelectPending = false;
						} else if (calibrating2) {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, calButtonPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, calDisabledTextPaint);
						} else if (calibrationAxis == 1) {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, byHighlightPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, byActivePaint);
						} else {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, calButtonPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, disabledTextPaint);
						}

						// z-axis
						if (axisZSelectPending) {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, oliveFillPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, calPressedPaint);
							if (System.currentTimeMillis() - axisZSelectTime > 250) axisZSelectPending = false;
						} else if (calibrating2) {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, calButtonPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, calDisabledTextPaint);
						} else if (calibrationAxis == 2) {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, bzHighlightPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, bzActivePaint);
						} else {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, calButtonPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, disabledTextPaint);
						}
					}


					// Menus
					if (panelActive) {
						// Opening and closing animate touchThreshold between 0 and 100 at 0.2 per
						// ms, about 500 ms end to end.
						touchThreshold += 0.2f * timeMilliseconds;
						if (touchThreshold > 100) touchThreshold = 100;
					} else if (touchThreshold > 0) {
						touchThreshold -= timeMilliseconds * 0.2f;
						if (touchThreshold < 0) {
							touchThreshold = 0;
							// lastButton resets only once the menu has fully closed.
							lastButton = -1;
						}
					}
					if (touchThreshold > 0) {
						// The panel grows at twice the rate and is fully extended once
						// touchThreshold reaches 50. Its height is that percentage of 8 rows of
						// lastSoundTag each. Example: a row of 60 gives 480 px.
						float m = touchThreshold * 2;
						if (m > 100) m = 100;
						fillHeight = m * lastSoundTag * 8 * 0.01f;
						canvas.drawRect(mainMenuX, mainMenuY - fillHeight, mainMenuX + mainMenuWidth, mainMenuY, brownFillPaint);
						if (touchThreshold > 50) {
							// Labels show only in the second half of the animation. Alpha rises
							// from 5 at 50 to 255 at 100.
							lightShadowTextPaint.setAlpha((int) (255 - (100 - touchThreshold) / 50 * 250));
							float textYOffset = lastSoundTag * 0.7f;
							float triYOffset = lastSoundTag * 0.65f;
							float y = mainMenuY - fillHeight;
							// 8 rows, matching mainMenuLabels, so lastButton indexes both the row
							// and the submenu below.
							for (int index = 0; index < 8; index++) {
								canvas.drawLine(mainMenuX, y, mainMenuX + mainMenuWidth, y, brownStrokePaint);
								if (index == lastButton) {
									canvas.drawText(mainMenuLabels[index], mainMenuTextX, y + textYOffset, orangeShadowTextPaint);
									canvas.drawText("\u25B6", mainMenuX + mainMenuWidth - mainMenuArrowOffset * 1.2f, y + triYOffset, arrowSelectedPaint);
								} else {
									canvas.drawText(mainMenuLabels[index], mainMenuTextX, y + textYOffset, lightShadowTextPaint);
									canvas.drawText("\u25B6", mainMenuX + mainMenuWidth - mainMenuArrowOffset * 1.2f, y + triYOffset, arrowPaint);
								}
								// lastSoundTag serves as the main menu row height.
								y += lastSoundTag;
							}
						}
					}

					// Submenus appear only once the main menu is at least 90% open.
					if (panelActive && touchThreshold >= 90) {
						if (lastButton == 0) {
							canvas.drawRect(unitsMenuX, unitsMenuY, unitsMenuX + unitsMenuWidth, unitsMenuY + unitsMenuItemHeight * 2, brownFillPaint);
							// The text baseline sits at 0.7 of the item height below each divider
							// line.
							float w = unitsMenuItemHeight * 0.7f;
							float y = unitsMenuY;
							for (int index = 0; index < 2; index++) {
								canvas.drawLine(unitsMenuX, y, unitsMenuX + unitsMenuWidth, y, brownStrokePaint);
								if (index == unitsIndex) canvas.drawText(unitLabels[index], unitsMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(unitLabels[index], unitsMenuTextX, y + w, lightShadowTextPaint);
								y += unitsMenuItemHeight;
							}
							canvas.drawLine(unitsMenuX, y, unitsMenuX + unitsMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 1) {
							// Each submenu's row count must match the length of the label array it
							// draws.
							canvas.drawRect(speedMenuX, speedMenuY, speedMenuX + speedMenuWidth, speedMenuY + speedMenuItemHeight * 4, brownFillPaint);
							float w = speedMenuItemHeight * 0.7f;
							float y = speedMenuY;
							for (int index = 0; index < 4; index++) {
								canvas.drawLine(speedMenuX, y, speedMenuX + speedMenuWidth, y, brownStrokePaint);
								if (index == timeConstIndex) canvas.drawText(timeConstLabels[index], timeConstMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(timeConstLabels[index], timeConstMenuTextX, y + w, lightShadowTextPaint);
								y += speedMenuItemHeight;
							}
							canvas.drawLine(speedMenuX, y, speedMenuX + speedMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 2) {
							canvas.drawRect(updateSpeedMenuX, updateSpeedMenuY, updateSpeedMenuX + updateSpeedMenuWidth, updateSpeedMenuY + updateSpeedMenuItemHeight * 3, brownFillPaint);
							float w = updateSpeedMenuItemHeight * 0.7f;
							float y = updateSpeedMenuY;
							for (int index = 0; index < 3; index++) {
								canvas.drawLine(updateSpeedMenuX, y, updateSpeedMenuX + updateSpeedMenuWidth, y, brownStrokePaint);
								if (index == intervalOption) canvas.drawText(updateSpeedLabels[index], updateSpeedMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(updateSpeedLabels[index], updateSpeedMenuTextX, y + w, lightShadowTextPaint);
								y += updateSpeedMenuItemHeight;
							}
							canvas.drawLine(updateSpeedMenuX, y, updateSpeedMenuX + updateSpeedMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 3) {
							canvas.drawRect(autoscaleMenuX, autoscaleMenuY, autoscaleMenuX + autoscaleMenuWidth, autoscaleMenuY + autoscaleMenuItemHeight * 2, brownFillPaint);
							float w = autoscaleMenuItemHeight * 0.7f;
							float y = autoscaleMenuY;
							for (int index = 0; index < 2; index++) {
								canvas.drawLine(autoscaleMenuX, y, autoscaleMenuX + autoscaleMenuWidth, y, brownStrokePaint);
								if (index == graphYAxisOption) canvas.drawText(autoscaleLabels[index], autoscaleMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(autoscaleLabels[index], autoscaleMenuTextX, y + w, lightShadowTextPaint);
								y += autoscaleMenuItemHeight;
							}
							canvas.drawLine(autoscaleMenuX, y, autoscaleMenuX + autoscaleMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 4) {
							canvas.drawRect(graphUpdateMenuX, graphUpdateMenuY, graphUpdateMenuX + graphUpdateMenuWidth, graphUpdateMenuY + graphUpdateMenuItemHeight * 3, brownFillPaint);
							float w = graphUpdateMenuItemHeight * 0.7f;
							float y = graphUpdateMenuY;
							for (int index = 0; index < 3; index++) {
								canvas.drawLine(graphUpdateMenuX, y, graphUpdateMenuX + graphUpdateMenuWidth, y, brownStrokePaint);
								if (index == graphUpdateIndex) canvas.drawText(speedLabels[index], graphUpdateMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(speedLabels[index], graphUpdateMenuTextX, y + w, lightShadowTextPaint);
								y += graphUpdateMenuItemHeight;
							}
							canvas.drawLine(graphUpdateMenuX, y, graphUpdateMenuX + graphUpdateMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 5) {
							canvas.drawRect(calDelayMenuX, calDelayMenuY, calDelayMenuX + calDelayMenuWidth, calDelayMenuY + calDelayMenuItemHeight * 4, brownFillPaint);
							float w = calDelayMenuItemHeight * 0.7f;
							float y = calDelayMenuY;
							for (int index = 0; index < 4; index++) {
								canvas.drawLine(calDelayMenuX, y, calDelayMenuX + calDelayMenuWidth, y, brownStrokePaint);
								if (index == calDelayIndex) canvas.drawText( calDelayLabels[index], calDelayMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText( calDelayLabels[index], calDelayMenuTextX, y + w, lightShadowTextPaint);
								y += calDelayMenuItemHeight;
							}
							canvas.drawLine(calDelayMenuX, y, calDelayMenuX + calDelayMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 6) {
							canvas.drawRect(calTimeMenuX, calTimeMenuY, calTimeMenuX + calTimeMenuWidth, calTimeMenuY + calTimeMenuItemHeight * 4, brownFillPaint);
							float w = calTimeMenuItemHeight * 0.7f;
							float y = calTimeMenuY;
							for (int index = 0; index < 4; index++) {
								canvas.drawLine(calTimeMenuX, y, calTimeMenuX + calTimeMenuWidth, y, brownStrokePaint);
								if (index == accuracy) canvas.drawText( calTimeLabels[index], calTimeMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText( calTimeLabels[index], calTimeMenuTextX, y + w, lightShadowTextPaint);
								y += calTimeMenuItemHeight;
							}
							canvas.drawLine(calTimeMenuX, y, calTimeMenuX + calTimeMenuWidth, y, brownStrokePaint);
						}
						if (lastButton == 7) {
							canvas.drawRect(dialScaleMenuX, dialScaleMenuY, dialScaleMenuX + dialScaleMenuWidth, dialScaleMenuY + dialScaleMenuItemHeight * 5, brownFillPaint);
							float w = dialScaleMenuItemHeight * 0.7f;
							float y = dialScaleMenuY;
							for (int i = 0; i < 5; i++) {
								canvas.drawLine(dialScaleMenuX, y, dialScaleMenuX + dialScaleMenuWidth, y, brownStrokePaint);
								if (i == dialIndex) canvas.drawText(dialScaleLabels[i], dialScaleMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(dialScaleLabels[i], dialScaleMenuTextX, y + w, lightShadowTextPaint);
								y += dialScaleMenuItemHeight;
							}
							canvas.drawLine(dialScaleMenuX, y, dialScaleMenuX + dialScaleMenuWidth, y, brownStrokePaint);
						}
					}

					// The clear button highlight lasts 250 ms. The button is drawn greyed while
					// paused during a calibration measurement.
					if (clearCalPressed2) {
						canvas.drawBitmap(clearHighlightBitmap, clearButtonX, clearButtonY, null);
						if (System.currentTimeMillis() - buttonXPressTime > 250) clearCalPressed2 = false;
					} else if (pauseEnabled  &&  calibrating2) {
						canvas.drawBitmap(clearDisabledBitmap, clearButtonX, clearButtonY, null);
					} else canvas.drawBitmap(clearBitmap, clearButtonX, clearButtonY, null);

					if (pauseEnabled) {
						canvas.drawBitmap( rangeManualIconBitmap, speakerX, speakerY, null);
					} else {
						if (audioPlaying) {
							canvas.drawBitmap( speakerHighlightBitmap, speakerX, speakerY, null);
						} else canvas.drawBitmap( speakerBitmap, speakerX, speakerY, null);
					}

					if (buttonZPending) {
						canvas.drawBitmap( infoHighlightBitmap, infoX, infoY, null);
						// The info highlight is held for 2 seconds rather than the 250 ms used by
						// the other buttons.
						if (System.currentTimeMillis() - buttonZPressTime > 2000) buttonZPending = false;
					} else canvas.drawBitmap( infoBitmap, infoX, infoY, null);

					if (pauseEnabled) {
						canvas.drawBitmap( pauseDisabledBitmap, dataIconX, dataIconY, null);
					} else {
						if (rotationLocked) {
							canvas.drawBitmap( dataIconOnBitmap, dataIconX, dataIconY, null);
						} else canvas.drawBitmap( dataIconOffBitmap, dataIconX, dataIconY, null);
					}
					if (panelActive) {
						canvas.drawBitmap( gaugeIconOnBitmap, gaugeX, gaugeY, null);
					} else canvas.drawBitmap( gaugeIconOffBitmap, gaugeX, gaugeY, null);
					if (digDisplayMode == 0) {
						canvas.drawBitmap( compassHighlightBitmap, compassIconX, compassIconY, null);
					} else canvas.drawBitmap( compassBitmap, compassIconX, compassIconY, null);
					if (digDisplayMode == 1) {
						canvas.drawBitmap( graphHighlightBitmap, graphIconX, graphIconY, null);
					} else canvas.drawBitmap( graphBitmap, graphIconX, graphIconY, null);
					if (digDisplayMode == 2) {
						canvas.drawBitmap( calHighlightBitmap, calIconX, calIconY, null);
					} else canvas.drawBitmap( calBitmap, calIconX, calIconY, null);

					// lastFrameTime advances only after a frame is actually drawn. If lockCanvas
					// returns null or loading is still shown, the next timeSeconds includes that
					// time, and the clamped steps above absorb it.
					lastFrameTime = frameTime;

					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
