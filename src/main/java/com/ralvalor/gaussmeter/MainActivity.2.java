package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.SensorEventListener;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener
{
    // *** consent and ads
    static int consentStatus = -1;                                // -1 not known yet, 0 unknown, 1 personalized, 2 non-personalized
    static boolean consentRequired = true;                        // user is in the EEA or the location is unknown
    /**
     * These flags are static, so every instance of the activity shares them and they outlive a
     * recreated activity within the same process.
     */
    static boolean consentInfoUpdated;
    static boolean adsRequested;
    static boolean adLoaded;

    private ConsentForm consentForm;

    boolean showAds = true;
    boolean useTestAdUnit = false;
    float adTopOffset, adHeight;                                  // distance from top of screen in pixels, height in pixels
    RelativeLayout adLayout;
    final Handler uiHandler = new Handler();

    // *** general state
    boolean firstStart = true;
    boolean paused = false;
    boolean soundOn = false;
    int sensorAccuracy = 0;
    boolean magnetometerFound = false;
    SharedPreferences preferences;
    Handler handler;
    GaugeView gaugeView;
    Thread drawThread;
    long lastUpdateTime;
    long lastSampleTime;
    float[] fieldVector = new float[3];

    // *** measurement
    long startTime;
    long lastCalibrationTime = 0L;
    long calibrationElapsed = 0L;
    float maxField = -1.0f;                                       // the max field of the measurement period
    float minField = 100000.0f;
    float sumMagnitude = 0.0f;                                    // the sum of all field magnitudes
    float sumX = 0.0f;
    float sumMagnitude2 = 0.0f;                                   // the sum of all field magnitudes squared
    float sumCount = 0.0f;                                        // the number of measurements in the sum
    int sampleCount = 0;                                          // number of measurement samples within measurement period
    float minReading = 100000.0f;
    float maxReading = 0.0f;
    int recordIndex = 0;
    int recordCount = 0;
    int averageCounter = 0;
    float smoothedValue = 0.0f;
    float windowSumX = 0.0f;
    float windowSumY = 0.0f;
    float windowSumZ = 0.0f;

    // *** audio
    short[] audioBuffer;
    AudioTrack audioTrack = null;
    float currentAmplitude;
    float previousAmplitude = 0.0f;
    float previousFrequency = 0.0f;
    float phase = 0.0f;
    float targetFrequency = 440.0f;
    float currentFrequency = 440.0f;

    // *** screen and background
    float canvasWidth, canvasHeight;                              // pixel size of canvas
    float dialSize;                                               // used for sizing text
    float logoY;                                                  // top of background
    float backgroundLeft;
    float backgroundWidth, backgroundHeight;
    float calSetX, calSetY;
    float plotScale;
    float valueTextWidth;

    // *** dial
    float headerHeight;                                           // height of the header containing the dial
    float dialY;                                                  // top of dial
    float dialWidth;                                              // width of dial
    float dialLeftX;                                              // left position of dial
    float centerX;
    float centerY;
    float dialCenterX, dialCenterY;
    float needleWidth;
    float dialOffsetY;
    float dialMidX;
    Matrix dialMatrix;
    Matrix compassMatrix;
    float headingTextSize;
    float subHeadingTextSize;
    float valueTextY;
    float maxMinY;
    float graphY;
    float darkGreenLabelSize;
    float darkGreenTextSizeScaled;
    float textRight;
    float textY;
    float calTextY;

    // *** panel and graph
    float panelLeft, panelTop, panelWidth, panelHeight;
    float statusTextSize;
    float graphLeftX, graphWidth, graphTopY, graphHeight, graphBottomY;

    // *** buttons, two rows of four
    float buttonWidth, buttonHeight;
    float button1Left, button1Top;
    float button2Left, button2Top;
    float button3Left, button3Top;
    float button4Left, button4Top;
    float button5Left, button5Top;
    float button6Left, button6Top;
    float button7Left, button7Top;
    float button8Left, button8Top;

    // *** help and box panels
    float helpTop, helpHeight, helpLeft, helpWidth;
    float boxTop, boxHeight, boxLeft, boxWidth;
    float radius;
    Path labelPath;

    // *** compass
    float needleBitmapX, needleBitmapY;
    float compassPivotX, compassPivotX2, compassPivotY;
    float compassDialWidth, compassDialHeight;
    float compassX;
    float compassNeedleHeight;
    float labelY;
    float valueY;
    float lightBlueTextSize;
    float paleBlueTextSize;

    // *** menus
    int menuItemHeight;
    float mainMenuArrowOffset, mainMenuWidth, mainMenuX, mainMenuTextX, mainMenuY;
    float unitsMenuX, unitsMenuY, unitsMenuWidth, unitsMenuItemHeight, unitsMenuTextX;
    float timeConstMenuX, timeConstMenuY, timeConstMenuWidth, timeConstMenuItemHeight, timeConstMenuTextX;
    float updateSpeedMenuX, updateSpeedMenuY, updateSpeedMenuWidth, updateSpeedMenuItemHeight, updateSpeedMenuTextX;
    float autoscaleMenuX, autoscaleMenuY, autoscaleMenuWidth, autoscaleMenuItemHeight, autoscaleMenuTextX;
    float speedMenuX, speedMenuY, speedMenuWidth, speedMenuItemHeight, speedMenuTextX;
    float calDelayMenuX, calDelayMenuY, calDelayMenuWidth, calDelayMenuItemHeight, calDelayMenuTextX;
    float calTimeMenuX, calTimeMenuY, calTimeMenuWidth, calTimeMenuItemHeight, calTimeMenuTextX;
    float dialScaleMenuX, dialScaleMenuY, dialScaleMenuWidth, dialScaleMenuItemHeight, dialScaleMenuTextX;

    // *** calibration panel
    float grayTextSize;
    float calTextX;
    float calColumnWidth;
    float rowY;
    float calTextSize;
    float valueTextSize;
    float calibrationPanelLeft, calibrationPanelWidth, calibrationPanelTop, calibrationPanelHeight;
    float clearButtonLeft, clearButtonWidth, clearButtonTop, clearButtonHeight;
    float cancelLeft, cancelWidth, cancelTop, cancelHeight;
    float axisXButtonLeft, axisXButtonWidth, axisXButtonTop, axisXButtonHeight;
    float axisYButtonLeft, axisYButtonWidth, axisYButtonTop, axisYButtonHeight;
    float axisZButtonLeft, axisZButtonWidth, axisZButtonTop, axisZButtonHeight;
    Paint calLabelPaint;
    float setCalTextX, clearCalTextX, cancelTextX;
    float bxTextX, byTextX, bzTextX;
    float calLeftX;
    float pointColumnLeft;
    float actualColumnLeft;
    float actualColumnRight;
    float calTopY;
    float calRow1Y, calRow2Y, calRow3Y;
    float calBottomY;
    float calHeadingTextSize;
    float calSmallTextSize;
    float calLabelTextSize;
    float calValueTextSize;
    float calUnitTextSize;
    float calPointTextSize;
    float calActualTextSize;

    // **************************************************************************************************************************
    // ************************************************************************************************ User Consent ***********

    private void showConsentForm()
    {   URL privacyUrl = null;
        // A malformed address leaves privacyUrl null, and the builder then receives null.
        try {  privacyUrl = new URL("https://www.developer.example/privacy_policy/pp68.html"); }
        catch (MalformedURLException e) {  }
        ConsentForm.Builder builder = new ConsentForm.Builder(MainActivity.this, privacyUrl);

        builder.withListener(new ConsentFormListener()
        {   @Override
            public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree)
            {   if (status.equals(ConsentStatus.PERSONALIZED))
                {   // full consent
                    consentStatus = 1;
                    refreshDisplay();
                }
                else
                {   // partial consent
                    consentStatus = 2;
                    refreshDisplay();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription)
            {   consentStatus = 0;
            }

            @Override
            public void c()
            {   if (!MainActivity.this.isFinishing())
                {   try { consentForm.n(); }
                    catch (WindowManager.BadTokenException e) {  e.printStackTrace(); }
                }
            }

            @Override
            public void d() {  }
        });
        builder.i();
        consentForm = builder.build();

        consentForm.m();

        try { Thread.sleep(10); } catch (InterruptedException e) {  e.printStackTrace(); }
    }

    private void requestConsentUpdate()
    {   ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
        {   @Override
            public void onConsentInfoUpdated(ConsentStatus status)
            {   consentInfoUpdated = true;
                // When h() is false consent is not required, and an UNKNOWN status is then treated
                // as personalized (1) rather than 0.
                if (ConsentInformation.getInstance(getBaseContext()).h())
                {   consentRequired = true;
                    switch (status)
                    {   case UNKNOWN:  consentStatus = 0; break;
                        case PERSONALIZED:  consentStatus = 1; break;
                        case NON_PERSONALIZED:  consentStatus = 2; break;
                    }
                }
                else
                {   consentRequired = false;
                    switch (status)
                    {   case UNKNOWN:  consentStatus = 1;  break;
                        case PERSONALIZED:  consentStatus = 1; break;
                        case NON_PERSONALIZED:  consentStatus = 2; break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription)
            {
            }
        });
    }

    // **************************************************************************************************************************
    // **************************************************************************************************** Reset measurement ***

	private void resetState()
	{
		startTime = System.currentTimeMillis();
    	// Calibration timing restarts at the same instant as the measurement, so elapsed
    	// calibration time counts from the reset.
    	lastCalibrationTime = startTime;
    	calibrationElapsed = 0;

    	recordIndex = 0;
    	recordCount = 0;
    	averageCounter = 0;
    	smoothedValue = 0.0f;
    	windowSumX = windowSumY = windowSumZ = 0;

    	maxField = -1;				// ensures that at least the first field strength measured (whatever it is) will set the maxField
    	// 100000 serves as a ceiling sentinel: any smaller first reading replaces it, as -1 does
    	// for maxField.
    	minField = 100000;
    	// Sums and count are cleared together so no sample from the previous period mixes into the
    	// new averages. With sumCount at 0, a mean taken before the next sample gives NaN or
    	// infinity rather than an error.
    	sumMagnitude = sumX = sumMagnitude2 = sumCount = 0;
    	sampleCount = 0;
	}

    // **************************************************************************************************************************
    // ****************************************************************************************************** Show ad banner *****

	private void addAdBanner()
	{
		// Nothing is built until requestAds has set adsRequested.
		if (adsRequested && showAds)
		{
			adLayout = new RelativeLayout(this);
			int margin = (int)adTopOffset;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)canvasWidth,(int)adHeight);
			lp.leftMargin = 0;
			lp.topMargin = margin;

	    	 LinearLayout l = new LinearLayout(this);
	         l.setOrientation(LinearLayout.VERTICAL);

		    if (showAds)
		    {   AdView adView = new AdView(this);
		        adView.setAdSize(AdSize.g);
		        // useTestAdUnit swaps in the public AdMob sample banner unit in place of the app's
		        // own unit.
		        if (useTestAdUnit)
			        {   adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");

			            Bundle extras = new Bundle();
			            // Both branches ask for non-personalized ads with "npa" = "1", whatever
			            // consentStatus holds.
			            extras.putString("npa", "1");		// request non-personalized ads

			            AdRequest.Builder adBuilder = new AdRequest.Builder();
            			adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			            adView.loadAd(adBuilder.build());
			            l.addView(adView);
			        }
			        else
			        {   Bundle extras = new Bundle();
			            extras.putString("npa", "1");

			            AdRequest.Builder adBuilder = new AdRequest.Builder();
			            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				        AdRequest adRequest = adBuilder.build();

    					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			        	adView.loadAd(adRequest);
			        	l.addView(adView);
			        }
		    	}

			// adLayout is built here but not attached to any window by this method; the caller has
			// to add it.
			adLayout.addView(l, lp);

	        // adLoaded is set as soon as the request is issued; it does not wait for the ad to
	        // load or fail.
	        adLoaded = true;
		}
	}

    // **************************************************************************************************************************
    // **************************************************************************************************************** Audio ***

    private void playTone(float frequency)
    {
		targetFrequency = frequency;

		// if necessary, increase/decrease frequency logarithmically:
    	if (currentFrequency != frequency)
    	{	float log = (float)((Math.log10(targetFrequency) - Math.log10(currentFrequency)) * 0.05f);
        	// A floor of 0.005 decades, about 1.2% per buffer, stops the glide from crawling
        	// forever as it nears the target; the clamps below then keep it from overshooting.
        	if (Math.abs(log) < 0.005f) log = 0.005f*Math.signum(log);
        	if (currentFrequency < targetFrequency)
        	{	currentFrequency = (float)Math.pow(10.0f, Math.log10(currentFrequency) + log);
        		if (currentFrequency > targetFrequency) currentFrequency = targetFrequency;
        	}
        	else
        	{	currentFrequency = (float)Math.pow(10.0f, Math.log10(currentFrequency) + log);
        		if (currentFrequency < targetFrequency) currentFrequency = targetFrequency;
        	}
    	}

        float freq = currentFrequency;                  // snapshot, so the values stay fixed while the buffer is filled
        float amplitude = currentAmplitude;

        // ramp the amplitude linearly from the previous buffer's level to the current one
        float level = previousAmplitude;
        // Spreading the change over all 1024 samples lands the last sample exactly on the new
        // amplitude, so a volume change puts no step into the waveform.
        float slope = (amplitude - level) / 1024.0f;

        for (int i = 0; i < 1024; i++)                  // generate sound wave sample data
        {
            level += slope;
            // The phase step is 2π/44100 radians per sample times freq, so the tone sounds at freq
            // Hz only when the track plays 44100 samples per second; at 440 Hz each sample
            // advances about 0.0627 rad.
            float wave = (float)Math.sin(phase += 0.00014247585f * freq);
            // The cast keeps only the low 16 bits, so level must stay within ±32767 or samples
            // wrap round instead of clipping.
            audioBuffer[i] = (short)(int)(wave * level);
        }

        // audioBuffer needs at least 1024 entries and audioTrack must already exist; this method
        // creates neither. Each call writes one buffer, so repeated calls carry the glide forward.
        audioTrack.write(audioBuffer, 0, 1024);

        // The phase is wrapped only after the whole buffer, so within one buffer it can grow by up
        // to 1024 steps (about 64 rad at 440 Hz). Bringing it back under 2π each call keeps float
        // precision from decaying over long playback.
        if (phase > 6.2831855f) phase = phase % 6.2831855f;

        previousAmplitude = currentAmplitude;
        previousFrequency = freq;
    }

    // **************************************************************************************************************************
    // ******************************************************************************************************** Request ads *****

    private void requestAds()
    {
		// restrict the ad content rating
   		RequestConfiguration.Builder requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder();

   		// The rating cap is global to MobileAds, so it is set before any ad request goes out.
   		requestConfigurationBuilder.setMaxAdContentRating("G");
    	MobileAds.setRequestConfiguration(requestConfigurationBuilder.build());

		// addAdBanner builds nothing until this flag is true, so it is set before the delayed
		// post.
		adsRequested = true;
		uiHandler.postDelayed(adRunnable, 20);
	}

    // **************************************************************************************************************************
	// *********************************************************************************************************************** layout

    private void computeLayout()
    {	// ad banner strip at the top of the screen
		// Every size below is a fraction of the fitted background, so this has to run again
		// whenever canvasWidth or canvasHeight change.
		adTopOffset = 0.0f;
		// The banner is taken as 320 × 50 scaled to the full canvas width, plus 2 pixels; a
		// 1080-pixel width gives ceil(168.75) + 2 = 171.
		adHeight = (float)Math.ceil(canvasWidth / 320.0f * 50.0f) + 2.0f;

		// fit a 960 x 1600 background into the space below the ad, keeping its aspect ratio
		float topPosition = adHeight + 0.005f * canvasWidth;
		float estimatedHeight = canvasHeight - topPosition;
		float pixelHeight = estimatedHeight / 1600.0f;

		// The background keeps a 960:1600 ratio; whichever of height or width limits it picks the
		// branch, and the other dimension is centred. For a 1080 × 2340 canvas: topPosition 176.4,
		// available height 2163.6, scale 1.352 against 1.125, so width limits it. The background
		// is then 1080 × 1800 with logoY = 181.8 + 176.4 = 358.2.
		if (pixelHeight < canvasWidth / 960.0f)
		{	logoY = topPosition;
			backgroundHeight = estimatedHeight;
			backgroundWidth = pixelHeight * 960.0f;
			backgroundLeft = (canvasWidth - backgroundWidth) * 0.5f;
		}
		else
		{	backgroundLeft = 0.0f;
			backgroundWidth = canvasWidth;
			backgroundHeight = canvasWidth / 960.0f * 1600.0f;
			logoY = (estimatedHeight - backgroundHeight) * 0.5f + topPosition;
		}

		calSetY = 0.134375f * backgroundHeight;
		plotScale = 0.535f * backgroundHeight + logoY;
		calSetX = backgroundWidth * 0.70625f;
		valueTextWidth = 0.14791666f * backgroundWidth;

        headerHeight = 0.34f * backgroundHeight;
	    dialY = 0.10375f * backgroundHeight + logoY;                          // top of dial
		dialWidth = 0.70625f * backgroundWidth;          			  		// width of dial
        dialLeftX = 0.146875f * backgroundWidth + backgroundLeft;           // left position of dial
		centerX = backgroundLeft + backgroundWidth * 0.5f;

		centerY = (int)(logoY + backgroundHeight * 0.4425f);
		dialCenterY = (int)(dialWidth * 0.6f);
		// The needle pivot offset is 12/600 of the dial width, and the needle is twice that wide.
		dialCenterX = (int)(dialWidth / 600.0f * 12.0f);
		needleWidth = dialCenterX * 2.0f;
		dialOffsetY = (int)(centerY - dialY - dialCenterY);
		dialMatrix = new Matrix();
		compassMatrix = new Matrix();

        headingTextSize = headerHeight * 0.11f;
        subHeadingTextSize = 0.075f * headerHeight;
        dialMidX = dialWidth * 0.5f + dialLeftX;
        valueTextY = 0.76f * headerHeight + dialY;
		maxMinY = 0.86f * headerHeight + dialY;
        graphY = 0.96f * headerHeight + dialY;

        darkGreenLabelSize = 0.085f * headerHeight;                        // label sizes
		darkGreenTextSizeScaled = headerHeight * 0.11f;                    // value text size

		textRight = dialLeftX + dialWidth * 0.7f;
		textY = dialY + headerHeight * 0.6f;

		calTextY = calSetY * 0.18f;

		// panel below the dial
      	panelLeft = (int)(backgroundWidth * 0.16666667f + backgroundLeft);
    	panelTop = (int)(0.52875f * backgroundHeight + logoY);
	    panelWidth = (int)(backgroundWidth * 0.6666667f);
	    panelHeight = (int)(0.33375f * backgroundHeight);

	    // dialSize is not assigned in this method, so it must be set before this runs; otherwise
	    // statusTextSize is 0 and the graph loses its label margins.
	    statusTextSize = (int)(dialSize / 160.0f * 11.0f);

	    graphLeftX = panelLeft + 3.0f * statusTextSize;
	    graphWidth = panelWidth - statusTextSize * 3.5f;
	    graphTopY = panelTop + statusTextSize * 2.0f;
	    graphHeight = panelHeight - statusTextSize * 4.0f;
	    graphBottomY = graphTopY + graphHeight;

	    buttonWidth = (int)(0.1875f * backgroundWidth);
	    buttonHeight = (int)(0.0625f * backgroundHeight);

	    // upper row
	    button4Top = button3Top = button2Top = button1Top = (int)(0.45f * backgroundHeight + logoY);

	    // lower row
	    button8Top = button7Top = button6Top = button5Top = (int)(0.88125f * backgroundHeight + logoY);

	    // columns
	    button1Left = button5Left = (int)(0.125f * backgroundWidth + backgroundLeft);
	    button2Left = button6Left = (int)(0.3125f * backgroundWidth + backgroundLeft);
	    button3Left = button7Left = (int)(backgroundWidth * 0.5f + backgroundLeft);
	    button4Left = button8Left = (int)(0.6875f * backgroundWidth + backgroundLeft);

	    // help panel
	    helpTop = (int)(0.3275f * backgroundHeight + logoY);
	    helpHeight = (int)(0.1125f * backgroundHeight);
	    helpLeft = (int)(backgroundWidth * 0.16666667f + backgroundLeft);
	    helpWidth = (int)(backgroundWidth * 0.6666667f);

	    boxTop = (int)(backgroundHeight * 0.11f + logoY);
	    boxHeight = (int)(0.21125f * backgroundHeight);
	    boxLeft = (int)(backgroundLeft + 0.16666667f * backgroundWidth);
	    boxWidth = (int)(backgroundWidth * 0.6666667f);
		radius = (int)(centerY - (logoY + backgroundHeight * 0.11625f));

		// compass panel
		needleBitmapY = (int)(panelHeight * 0.08f + panelTop);
	    // The compass dial is a square of twice compassPivotY, and needleBitmapX sits
	    // compassPivotY left of compassX, which centres the dial in the panel.
	    compassPivotY = (int)(0.44f * panelHeight);
	    compassDialHeight = compassPivotY * 2.0f;
	    compassDialWidth = compassDialHeight;
    	compassX = (int)(panelWidth * 0.5f + panelLeft);
	    needleBitmapX = compassX - compassPivotY;
	    // The int cast applies to compassDialHeight alone; the division by 16 is still done in
	    // float.
	    compassPivotX = (int)compassDialHeight / 16.0f;
	    compassPivotX2 = compassPivotX * 2.0f;
	    compassNeedleHeight = compassDialHeight;

        labelY = panelHeight * 0.09f + panelTop;                              // orientation label y
        valueY = 0.22f * panelHeight + panelTop;								// orientation value y
		lightBlueTextSize = 0.065f * panelHeight;
        paleBlueTextSize = panelHeight * 0.1f;

		// menus, stacked upwards from the bottom of the panel
		menuItemHeight = (int)(panelHeight / 8.5f);
		mainMenuArrowOffset = menuItemHeight * 0.5f;
		mainMenuWidth = menuItemHeight * 4.6f;
		mainMenuX = panelLeft + menuItemHeight * 0.2f;
		mainMenuTextX = mainMenuX + mainMenuArrowOffset;
		mainMenuY = panelTop + panelHeight;

		unitsMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		// Submenus open to the right of the main menu with a 0.15-row gap and start k rows above
		// the panel bottom, leaving room for k rows before the bottom edge.
		unitsMenuY = mainMenuY - menuItemHeight * 8;
		unitsMenuWidth = menuItemHeight * 2.3f;
		unitsMenuItemHeight = menuItemHeight;
		unitsMenuTextX = unitsMenuX + menuItemHeight * 0.5f;

		timeConstMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		timeConstMenuY = mainMenuY - menuItemHeight * 7;
		timeConstMenuWidth = menuItemHeight * 2.3f;
		timeConstMenuItemHeight = menuItemHeight;
		timeConstMenuTextX = timeConstMenuX + menuItemHeight * 0.5f;

		updateSpeedMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		updateSpeedMenuY = mainMenuY - menuItemHeight * 6;
		updateSpeedMenuWidth = menuItemHeight * 2.5f;
		updateSpeedMenuItemHeight = menuItemHeight;
		updateSpeedMenuTextX = updateSpeedMenuX + menuItemHeight * 0.5f;

		autoscaleMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		autoscaleMenuY = mainMenuY - menuItemHeight * 5;
		autoscaleMenuWidth = menuItemHeight * 3.5f;
		autoscaleMenuItemHeight = menuItemHeight;
		autoscaleMenuTextX = autoscaleMenuX + menuItemHeight * 0.5f;

		speedMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		speedMenuY = mainMenuY - menuItemHeight * 4;
		speedMenuWidth = menuItemHeight * 2.8f;
		speedMenuItemHeight = menuItemHeight;
		speedMenuTextX = speedMenuX + menuItemHeight * 0.5f;

		calDelayMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		// Speed, calibration delay and calibration time all start four rows up and share the same
		// x, so they occupy the same place on screen.
		calDelayMenuY = mainMenuY - menuItemHeight * 4;
		calDelayMenuWidth = menuItemHeight * 2.05f;
		calDelayMenuItemHeight = menuItemHeight;
		calDelayMenuTextX = calDelayMenuX + menuItemHeight * 0.5f;

		calTimeMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		calTimeMenuY = mainMenuY - menuItemHeight * 4;
		calTimeMenuWidth = menuItemHeight * 2.05f;
		calTimeMenuItemHeight = menuItemHeight;
		calTimeMenuTextX = calTimeMenuX + menuItemHeight * 0.5f;

		dialScaleMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		dialScaleMenuY = mainMenuY - menuItemHeight * 5;
		dialScaleMenuWidth = menuItemHeight * 5.0f;
		dialScaleMenuItemHeight = menuItemHeight;
		dialScaleMenuTextX = dialScaleMenuX + menuItemHeight * 0.5f;

		// numerical text fields
		grayTextSize = (int)(panelHeight / 16.0f);
		calTextX = (int)(panelLeft + 0.05f * panelWidth);
		calColumnWidth = (int)(0.9f * panelWidth);
		rowY = (int)(panelTop + 0.35f * panelHeight);
		calTextSize = (int)(0.6f * panelHeight);
		valueTextSize = (int)(0.06f * panelHeight);

		// field line buttons (set, clear, cancel, Bx, By, Bz)
		calibrationPanelLeft = (int)(panelLeft + 0.05f * panelWidth);
		calibrationPanelWidth = (int)(0.27f * panelWidth);
		calibrationPanelTop = (int)(panelTop + 0.83f * panelHeight);
		calibrationPanelHeight = (int)(0.12f * panelHeight);

		// The three columns at 0.05, 0.365 and 0.68 of the panel width, each 0.27 wide, leave
		// equal 0.045 gaps and a 0.05 margin on both sides. The Bx, By and Bz row below reuses
		// them.
		clearButtonLeft = (int)(panelLeft + 0.365f * panelWidth);
		clearButtonWidth = (int)(0.27f * panelWidth);
		clearButtonTop = (int)(panelTop + 0.83f * panelHeight);
		clearButtonHeight = (int)(0.12f * panelHeight);

		cancelLeft = (int)(panelLeft + 0.680f * panelWidth);
		cancelWidth = (int)(0.27f * panelWidth);
		cancelTop = (int)(panelTop + 0.83f * panelHeight);
		cancelHeight = (int)(0.12f * panelHeight);

		axisXButtonLeft = (int)(panelLeft + 0.05f * panelWidth);
		axisXButtonWidth = (int)(0.27f * panelWidth);
		axisXButtonTop = (int)(panelTop + 0.20f * panelHeight);
		axisXButtonHeight = (int)(0.12f * panelHeight);

		axisYButtonLeft = (int)(panelLeft + 0.365f * panelWidth);
		axisYButtonWidth = (int)(0.27f * panelWidth);
		axisYButtonTop = (int)(panelTop + 0.20f * panelHeight);
		axisYButtonHeight = (int)(0.12f * panelHeight);

		axisZButtonLeft = (int)(panelLeft + 0.68 * panelWidth);
		axisZButtonWidth = (int)(0.27f * panelWidth);
		axisZButtonTop = (int)(panelTop + 0.20f * panelHeight);
		axisZButtonHeight = (int)(0.12f * panelHeight);

		// text values for (set, clear, cancel, Bx, By, Bz)
		calLabelPaint = new Paint();
  		calLabelPaint.setColor(Color.argb(255, 255, 222, 80));
    	calLabelPaint.setTextSize(valueTextSize);
    	calLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		labelPath = new Path();
    	// Each label is centred by subtracting half its measured width from the button centre. The
    	// measurement uses valueTextSize, so changing the paint's text size later puts labels off
    	// centre.
    	setCalTextX = calibrationPanelLeft + 0.5f * calibrationPanelWidth - 0.5f * calLabelPaint.measureText("Set CAL");
    	clearCalTextX = clearButtonLeft + 0.5f * clearButtonWidth - 0.5f * calLabelPaint.measureText("Clear CAL");
    	cancelTextX = cancelLeft + 0.5f * cancelWidth - 0.5f * calLabelPaint.measureText("Cancel");

    	bxTextX = axisXButtonLeft + 0.5f * axisXButtonWidth - 0.5f * calLabelPaint.measureText("Bx");
    	byTextX = axisYButtonLeft + 0.5f * axisYButtonWidth - 0.5f * calLabelPaint.measureText("By");
    	bzTextX = axisZButtonLeft + 0.5f * axisZButtonWidth - 0.5f * calLabelPaint.measureText("Bz");

		// numerical text values
		calLeftX = calTextX;
		pointColumnLeft = (int)(panelLeft + 0.35f * panelWidth);
		actualColumnLeft = (int)(panelLeft + 0.65f * panelWidth);
		actualColumnRight = calLeftX + calColumnWidth;

		calTopY = rowY;
		calRow1Y = (int)(rowY + (calTextSize * 0.19f));
		calRow2Y = (int)(rowY + (calTextSize * 0.46f));
		calBottomY = calRow3Y = (int)(rowY + (calTextSize * 0.73f));
		calHeadingTextSize = calTextSize * 0.11f;
		calSmallTextSize = calTextSize * 0.08f;
		calLabelTextSize = calTextSize * 0.10f;
		calValueTextSize = calTextSize * 0.10f;
		calUnitTextSize = calTextSize * 0.09f;
		calPointTextSize = calTextSize * 0.10f;
		calActualTextSize = calTextSize * 0.10f;
   }

}
