package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener
{
	static boolean adLoaded;
	static boolean adAttached;
	static FrameLayout adContainer;
	RelativeLayout adLayout;

	// sensor details
	float maxRange;
	float resolution;
	int sensorVersion;
	String sensorVendor;
	float power;
	String name;

	// layout sizes
	float buttonWidth;
	float buttonHeight;
	float needleWidth;
	float needleHeight;
	float backgroundWidth;
	float backgroundHeight;
	float compassDialWidth;
	float compassDialHeight;
	float compassNeedleWidth;
	float compassNeedleHeight;

	float radius;
	float centerX;
	float centerY;

	float boxLeft;
	float boxTop;
	float boxWidth;
	float boxHeight;

	float textRight;
	float textY;
	float darkGreenLabelSize;

	float marginOffset;
	float widthOffset;
	float topMargin;
	float sideMargin;
	float lineGap;
	float frameDeltaSec;
	long lastFrameTime;

	Paint darkGreenLabelPaint;
	Paint darkGreenCompressedLabelPaint;
	Paint darkGreenTextPaint;
	Paint darkGreenSmallTextPaint;
	Paint boxPaint;
	Paint arcPaint;
	Paint blackStrokeThickPaint;
	Paint overlayPaint;

	Path labelPath;

	Canvas canvas;

	Bitmap backgroundBitmap;
	Bitmap needleBitmap;
	Bitmap clearBitmap;
	Bitmap clearHighlightBitmap;
	Bitmap speakerBitmap;
	Bitmap speakerHighlightBitmap;
	Bitmap infoBitmap;
	Bitmap infoHighlightBitmap;
	Bitmap pauseBitmap;
	Bitmap pauseHighlightBitmap;
	Bitmap settingsBitmap;
	Bitmap settingsHighlightBitmap;
	Bitmap compassBitmap;
	Bitmap compassHighlightBitmap;
	Bitmap graphBitmap;
	Bitmap graphHighlightBitmap;
	Bitmap calBitmap;
	Bitmap calHighlightBitmap;
	Bitmap speakerDisabledBitmap;
	Bitmap pauseDisabledBitmap;
	Bitmap clearDisabledBitmap;
	Bitmap compassDialBitmap;
	Bitmap compassNeedleBitmap;

/* Variables____________________________________________________________________________*/

	boolean playStoreLinkEnabled = true;

	boolean amazonLinkEnabled = false;

	boolean adsEnabled = true;
	boolean buttonLatched = false;
	Boolean initialized = started = Boolean.FALSE;
	int loadedBitmapCount = 0;
	boolean magnetometerFound = false;
	int microTeslaMode = 0; // 0 = Gauss scale, 1 = micro Tesla scale

	float defaultMinimum = 100000.0f;
	float fieldReading = 0;

	/**
	 * Dial scale: 0 gives ten times the steps per unit, 1 the base 100 steps per unit, 2 a tenth
	 * and 3 a hundredth; drawScale applies these.
	 */
	int rangeMode = 1;

	float[] sensorValues = new float[3];
	int accuracy = 0;

	/**
	 * Every image is decoded and scaled to the layout size fields, so those fields must be set
	 * before this runs. A size that truncates to 0 makes createScaledBitmap throw.
	 * loadedBitmapCount rises by one per image, 23 in all, and is not reset here.
	 */
	public void loadBitmaps()
	{
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

		bitmapFactoryOptions.inScaled = false; // use actual dpi - not scaled for different screen sizes
		bitmapFactoryOptions.inSampleSize = 1; // 1 means full size
		bitmapFactoryOptions.inTargetDensity = 320;

		backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.background_overlay, bitmapFactoryOptions), (int) backgroundWidth, (int) backgroundHeight, true);
		loadedBitmapCount++;

		needleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.needle, bitmapFactoryOptions), (int) needleWidth, (int) needleHeight, true);
		loadedBitmapCount++;

		clearBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.clear, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		clearHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.clear_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		speakerBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.speaker, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		speakerHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.speaker_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		infoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.info, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		infoHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.info_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		pauseBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.pause, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		pauseHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.pause_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		settingsBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.settings, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		settingsHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.settings_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		compassBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.compass, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		compassHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.compass_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		graphBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.graph, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		graphHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.graph_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;


		calBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.cal, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		calHighlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.cal_hl, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

		speakerDisabledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.speaker_dis, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
		loadedBitmapCount++;

        pauseDisabledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.pause_dis, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
        loadedBitmapCount++;

        clearDisabledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.clear_dis, bitmapFactoryOptions), (int) buttonWidth, (int) buttonHeight, true);
        loadedBitmapCount++;

        compassDialBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.compass_dial, bitmapFactoryOptions), (int) compassDialWidth, (int) compassDialHeight, true);
		loadedBitmapCount++;

		compassNeedleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.compass_needle, bitmapFactoryOptions), (int) compassNeedleWidth, (int) compassNeedleHeight, true);
		loadedBitmapCount++;
	}

    /* showInfoDialog() displays the program info to the user
     */

	public void showInfoDialog()
	{
		// Only the dismiss listener below clears this again.
		buttonLatched = true; // so we don't respond to buttons touches

		AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);

		// A ScrollView holds one direct child, so every row goes into linearLayout first.
		final ScrollView scroll = new ScrollView(this);
		final LinearLayout linearLayout = new LinearLayout(this);
		final TextView appTitleTextView = new TextView(this);
		final TextView moreAppsTextView = new TextView(this);

		// add contents to LinearLayout

		linearLayout.setOrientation(LinearLayout.VERTICAL);

		appTitleTextView.setText("Info");

		appTitleTextView.setTextSize(20); // points
		appTitleTextView.setPadding(4, 0, 4, 24); // left, top, right, bottom

		final LinearLayout appTitleLinearLayout = new LinearLayout(this); // title and link in one row
		appTitleLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		appTitleLinearLayout.addView(appTitleTextView);

		moreAppsTextView.setText("    Tap here for more apps from Examplesoft");
		moreAppsTextView.setTextColor(Color.rgb(30, 170, 250));
		moreAppsTextView.setTextSize(12); // points
		moreAppsTextView.setPadding(4, 0, 4, 24); // left, top, right, bottom
		appTitleLinearLayout.addView(moreAppsTextView);
		moreAppsTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The link is recoloured before any store opens. If both store flags are true,
				// both intents are started in turn.
				moreAppsTextView.setTextColor(Color.rgb(120, 100, 220));

				// start Google Play Store app
				if (playStoreLinkEnabled)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pub:examplesoft"));
					startActivity(intent);
				}
				// start Amazon app store
				if (amazonLinkEnabled)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?asin=ASIN_PLACEHOLDER&showAll=1"));
					startActivity(intent);
				}

			}
		});

		linearLayout.addView(appTitleLinearLayout);

		final TextView privacyPolicyTextView = new TextView(this);
		privacyPolicyTextView.setText("Tap here for Privacy Policy");
		privacyPolicyTextView.setTextColor(Color.rgb(30, 170, 250));
		privacyPolicyTextView.setTextSize(12); // points
		privacyPolicyTextView.setPadding(4, 24, 4, 24); // left, top, right, bottom
		privacyPolicyTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				privacyPolicyTextView.setTextColor(Color.rgb(120, 100, 220));

				final Intent privyPage = new Intent("android.intent.action.VIEW",
						Uri.parse("https://www.examplesoft.example/privacy_policy/pp68.html"));
				startActivity(privyPage);
			}
		});

		linearLayout.addView(privacyPolicyTextView);

		//sensor info here

		if (!magnetometerFound)
		{
			TextView sensorInfo = new TextView(this);

			sensorInfo.setPadding(4, 24, 4, 2); // left, top, right, bottom
			sensorInfo.setText("No Magnetic Field Sensor Detected on this Device");
			sensorInfo.setTextColor(Color.rgb(150, 150, 150));
			sensorInfo.setTextSize(12); // points
			linearLayout.addView(sensorInfo);
		} else  // we found it, so present the details
		{
			TextView sensorInfo = new TextView(this);
			sensorInfo.setText("Magnetic Field Sensor Details:");
			sensorInfo.setPadding(4, 24, 4, 2);
			sensorInfo.setTextColor(Color.rgb(200, 200, 200));
			sensorInfo.setTextSize(12);
			linearLayout.addView(sensorInfo);

			TextView sensorInfo2 = new TextView(this);
			sensorInfo2.setText("  Name = " + name);
			sensorInfo2.setTextColor(Color.rgb(200, 180, 120));
			sensorInfo2.setTextSize(12);
			linearLayout.addView(sensorInfo2);

			TextView sensorInfo3 = new TextView(this);
			sensorInfo3.setText("  Vendor = " + sensorVendor);
			sensorInfo3.setTextColor(Color.rgb(200, 180, 120));
			sensorInfo3.setTextSize(12);
			linearLayout.addView(sensorInfo3);

			TextView sensorInfo4 = new TextView(this);
			sensorInfo4.setText("  Version = " + String.valueOf(sensorVersion));
			sensorInfo4.setTextColor(Color.rgb(200, 180, 120));
			sensorInfo4.setTextSize(12);
			linearLayout.addView(sensorInfo4);

			TextView sensorInfo5 = new TextView(this);
			sensorInfo5.setText("  Resolution = " + String.valueOf(resolution));
			sensorInfo5.setTextColor(Color.rgb(200, 180, 120));
			sensorInfo5.setTextSize(12);
			linearLayout.addView(sensorInfo5);

			TextView sensorInfo6 = new TextView(this);
			sensorInfo6.setText("  Max Range = " + String.valueOf(maxRange));
			sensorInfo6.setTextColor(Color.rgb(200, 180, 120));
			sensorInfo6.setTextSize(12);
			linearLayout.addView(sensorInfo6);

			TextView sensorInfo7 = new TextView(this);
			sensorInfo7.setText("  Power = " + String.valueOf(power) + " mW");
			sensorInfo7.setTextColor(Color.rgb(200, 180, 120));
			sensorInfo7.setTextSize(12);
			linearLayout.addView(sensorInfo7);

		}

		// local HTML info page below the details
		WebView infoHTMLview = new WebView(this);
		linearLayout.addView(infoHTMLview);
		scroll.addView(linearLayout);
		infoHTMLview.loadUrl("file:///android_asset/indexGM.html");

		infoDialog.setView(scroll);       // assign contents to the builder's view

		AlertDialog infoDialogBox = infoDialog.create();
		// While the dialog is shown, the volume keys adjust the media stream.
		infoDialogBox.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		infoDialogBox.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface ralvalorDialog)
			{
				buttonLatched = false; // respond to screen buttons again

				// load the ad banner, or attach it once it has loaded
				if (adsEnabled)
				{
					if (!adLoaded)
						addAdBanner();
					// This check runs after the load attempt, so a banner that is already loaded
					// is attached at once. adAttached stops adLayout from being added a second
					// time, which would throw because it would already have a parent.
					if (adLoaded && !adAttached)
					{
						adContainer.addView(adLayout);
						adAttached = true;
					}
				}
			}
		});
		infoDialogBox.show();


	}

	/**
	 * Accuracy changes are ignored; nothing is updated here.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int code)
	{
	}


	/*
	 * Dial GaugeView class
	 */


	public class GaugeView extends SurfaceView implements Runnable
	{
		Thread drawThread = null;
		boolean running = false;
		SurfaceHolder holder = getHolder();
		
		public GaugeView(Context context)
		{
			super(context);
		}

		/*
		* as the value changes, the dial scale also re-draws
		*/

		private void drawScale()
		{
			// The box is filled first so the ticks and labels are drawn over it.
			canvas.drawRect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, boxPaint);

			// Position is counted in dial steps, 100 per unit of fieldReading in rangeMode 1. A
			// reading of 0.5 gives 50 steps, or 500 in rangeMode 0, 5 in rangeMode 2 and 0.5 in
			// rangeMode 3.
			float position = fieldReading * 100f;
			
			// adjust the scale position for the selected range

			if (rangeMode==0) position *=10; // x10
			if (rangeMode==2) position *=0.1f; // /10
			if (rangeMode==3) position *=0.01f; // /100

			// Rounding position*2 and then halving with int division gives a whole step near the
			// reading, and 36 is taken off so the 72-step window is centred on it. For example,
			// position 57.3 gives round(114.6) = 115, and 115/2 = 57, so the scale runs from 21 to
			// 93.
			int startScale = (Math.round(position*2f) / 2) - 36; // 36 steps either side of the reading
			int endScale = startScale + 72;

			// step through the scale, one degree per step
				for (int i = startScale; i <= endScale; i++) 
					{
						// Steps below zero are skipped, so when the reading is under 36 steps the
						// left part of the dial stays blank.
						if (i < 0) continue; // only valid range values are positive
						// every 10th position, longer tick with a label
						if (i % 10 == 0) 
							{
								// The angle in degrees is i - position - 90. The step equal to the
								// reading sits at -90°, straight above the centre (screen y grows
								// downward), so the scale turns under a fixed top mark at one step
								// per degree. Long ticks run from 0.98 to 0.9 of the radius.
								float measuredTeslaIncrement2 = (float)i; // for dial reference
							
								// draw long ticks
	                                canvas.drawLine((float)(centerX + Math.cos((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerX + Math.cos((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.9),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.9), arcPaint);

	                                // place numbers inside tick marks
	                                String displayTesla;
	                                float displayPosition;
	                                
	                                if (rangeMode==0)
	                                	{
	                                		if (microTeslaMode==0)
	                                			{
	                                				displayTesla = String.valueOf(i);
	                                				displayPosition = measuredTeslaIncrement2;
	                                			}
	                                		else 
	                                			{
	                                				// i/10 drops the remainder, so step 250 shows "25".
	                                				// In this mode every label uses the compressed
	                                				// paint, whatever its size.
	                                				displayTesla = String.valueOf(i/10);
	                                				displayPosition = measuredTeslaIncrement2/10f;
	                                			}
	                                		}
	                                else
	                                	{
	                                		// This is the default for every mode except 0. Modes 1
	                                		// to 3 overwrite it below, so a rangeMode outside 0 to
	                                		// 3 draws ticks with no labels.
	                                		displayTesla="";
	                                		displayPosition=0f;
	                                	}

	                                if (rangeMode==1)
		                            	{
	                                	if (microTeslaMode==0)
	                                		{
                                			// This is integer division, so step 250 gives a
                                			// displayPosition of 2 while the label reads 2.5, with
                                			// one decimal in the default locale. displayPosition
                                			// only picks the text size.
                                			displayPosition = i/100; 
                                			displayTesla = String.format(Locale.getDefault(), "%.1f", measuredTeslaIncrement2/100f);
	                                		}
	                                	else
	                                		{
	                                		displayTesla = String.valueOf(i);
	                                		displayPosition = measuredTeslaIncrement2; 
	                                		}
		                            	}

	                                if (rangeMode==2)
                                	{
                                		if (microTeslaMode==0)
                                		{
                                			displayPosition = i/10; 
			                    			displayTesla = String.valueOf(i/10);
		                    				}
                                		else
                                			{
                                				// Micro tesla labels grow tenfold per step here and
                                				// a hundredfold in rangeMode 3. Step 30 reads 300
                                				// here and 3000 there, which moves the label to the
                                				// small paint.
                                				displayPosition = i*10; 
    			                    			displayTesla = String.valueOf(i*10);
                                			}
                                	}
	                                
	                                if (rangeMode==3)
                                	{
                                		if (microTeslaMode==0)
                                		{
                                			displayTesla = String.valueOf(i);
                                			displayPosition = measuredTeslaIncrement2; 
		                    				}
                                		else
                                			{
                                				displayPosition = i*100; 
    		                    				displayTesla = String.valueOf(i*100);
                                			}
                                		}

	                                // now we've got the number we want
	                                
	                                labelPath.reset();
	                                // The paint is chosen from the size of displayPosition: 1000
	                                // and over uses the small paint, 100 and over the compressed
	                                // paint, and anything else the label paint. The drawTextOnPath
	                                // calls below must make the same choice, or the half width
	                                // won't match the drawn text.
	                                float hWidth;
	                                if ((rangeMode==0) && (microTeslaMode==1))
	                                	hWidth = darkGreenCompressedLabelPaint.measureText(displayTesla)*0.5f; // need to get half width of text for justification
	                                else
	                                    if (Math.abs(displayPosition) >= 1000f) // 4 digits
	                                        hWidth = darkGreenSmallTextPaint.measureText(displayTesla) * 0.5f;
	                                else if (Math.abs(displayPosition) >= 100f) // 3 digits
	                                	hWidth = darkGreenCompressedLabelPaint.measureText(displayTesla)*0.5f;
	                                else
	                                	hWidth = darkGreenLabelPaint.measureText(displayTesla)*0.5f;

	                                // position the text path along the curve needed for upright digits
	                                float textPositionX = (float)(centerX + Math.cos((measuredTeslaIncrement2 - position - 90F)/180F * Math.PI) * radius * 0.82f);
	                                // The label centre sits at 0.82 of the radius, inside the
	                                // inner end of the long ticks.
	                                float textPositionY = (float)(centerY + Math.sin((measuredTeslaIncrement2 - position - 90F)/180F * Math.PI) * radius * 0.82f);

	                            	// (-sin, cos) of the tick angle is the tangent to the circle,
	                            	// so the label path crosses the radius. At the top (-90°) it
	                            	// points along +x and the text reads left to right. The path
	                            	// starts half a text width before the label point and ends 1.2
	                            	// half widths after it, so it is a little longer than the
	                            	// measured text.
	                            	float hWidth_X = (float)(-hWidth * Math.sin((measuredTeslaIncrement2-position-90F)/180F *Math.PI));
	                            	float hWidth_Y = (float)( hWidth * Math.cos((measuredTeslaIncrement2-position-90F)/180F *Math.PI));

	                            	labelPath.moveTo(textPositionX - hWidth_X, textPositionY - hWidth_Y);
	                            	labelPath.lineTo(textPositionX + hWidth_X*1.2f, textPositionY + hWidth_Y*1.2f);
	                            	// label the ticks

	                            	if ((rangeMode==0) && (microTeslaMode==1))
	                            		canvas.drawTextOnPath(displayTesla, labelPath, 1f ,darkGreenLabelSize*0.2f + 1, darkGreenCompressedLabelPaint);
	                            	else
	                            		if (Math.abs(displayPosition) >= 1000f) // 4 digits
		                            		canvas.drawTextOnPath(displayTesla, labelPath, 1f ,darkGreenLabelSize*0.2f + 1f, darkGreenSmallTextPaint);
		                            	else if (Math.abs(displayPosition) >= 100f) // 3 digits
		                        			canvas.drawTextOnPath(displayTesla, labelPath, 1f ,darkGreenLabelSize*0.2f + 1f, darkGreenCompressedLabelPaint);
		                            	else
		                            		canvas.drawTextOnPath(displayTesla, labelPath, 1f ,darkGreenLabelSize*0.25f + 1f, darkGreenLabelPaint);
		                            		
							}
						else if (i % 2 == 0) 
							{
								    // Only even steps that are not multiples of 10 reach this
								    // branch, because the % 10 test runs first; odd steps get no
								    // tick. Short ticks stop at 0.93 of the radius, so they are
								    // shorter than the long ones.
								    float measuredTeslaIncrement3 = (float) i; // for dial reference
		                        	
									// draw short ticks
									
	                                canvas.drawLine((float)(centerX + Math.cos((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerX + Math.cos((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.93),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.93), blackStrokeThickPaint);
							}
		}
		
	    // The unit text is right-aligned on textRight by subtracting its measured width. Gauss
	    // mode shows "m Gauss" only for rangeMode 0.
	    canvas.drawText((microTeslaMode==0 ? (rangeMode <1 ? "m Gauss" : "Gauss") : "\u00b5T"),
				textRight - darkGreenTextPaint.measureText((microTeslaMode==0 ? (rangeMode <1 ? "m Gauss" : "Gauss") : "\u00b5T")),
				textY,darkGreenTextPaint);
	   }

	}

}
