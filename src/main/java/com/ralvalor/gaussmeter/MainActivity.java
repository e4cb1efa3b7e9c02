package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;

public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener {
    /**
     * Starts at -1 until a status is set. handleConsent treats 0 as "show the form", and
     * loadAdsForConsent accepts only 1 and 2 when consent is required.
     */
    static int consentStatus = -1;
    static boolean consentRequired = true;
    static boolean consentInfoReady;
    static boolean adsRequested;
    static boolean adLoaded;
    static boolean adAttached;
    static FrameLayout adContainer;
    /**
     * The order matches selectedMenu 0 to 7 in handleMenuTouch, from 0 Units to 7 Dial Scale.
     */
    static final String[] mainMenuLabels = {"Units", "Time Const", "Update Speed", "Graph Y-Axis", "Graph Update",
            "CAL Time", "CAL Delay", "Dial Scale"};
    static final String[] unitLabels = {"Gauss", "Tesla"};
    /**
     * Each option label list is indexed by its matching Option field, and applySettings maps the
     * same indexes. For example, timeConstLabels 0 to 3 map to 500, 1000, 2000 and 5000 ms, and
     * updateSpeedLabels 0 to 2 map to 100, 350 and 1000 ms.
     */
    static final String[] timeConstLabels = {"0.5 s", "1 s", "2s", "5s"};
    static final String[] updateSpeedLabels = {"100 ms", "350 ms", "1 s"};
    static final String[] autoscaleLabels = {"Autoscale", "Manual"};
    static final String[] speedLabels = {"Slow", "Normal", "Fast"};
    static final String[] calTimeLabels = {"1 s", "4 s", "12 s", "30 s"};
    static final String[] calDelayLabels = {"0 s", "2 s", "10 s", "30 s"};
    static final String[] dialScaleLabels = {"Linear - super fine", "Linear - fine", "Linear - normal",
            "Linear - coarse", "Logarithmic"};
    float timeConstMenuLeft;
    float graphLeft;
    float gaugeIconLeft;
    float layoutWidth;
    Paint buttonTextPaint;
    Bitmap graphBitmap;
    SensorManager sensorManager;
    float needleAngle;
    float timeConstMenuTop;
    float graphTop;
    float gaugeIconTop;
    float layoutHeight;
    Paint buttonBorderPaint;
    float timeConstMenuWidth;
    float graphWidth;
    float iconSize;
    float panelLeft;
    Paint menuBackgroundPaint;
    Sensor magneticSensor;
    float timeConstMenuItemHeight;
    float graphHeight;
    float axisButtonLeft;
    float panelTop;
    Paint menuBorderPaint;
    float sensorMaxRange;
    float dialMaxAngle;
    float timeConstMenuTextX;
    float graphRight;
    float axisButtonTop;
    float panelWidth;
    Paint menuTextPaint;
    float sensorResolution;
    float graphBottom;
    float axisButtonWidth;
    float panelHeight;
    Paint menuSelectedPaint;
    private ConsentForm consentForm;
    int sensorVersion;
    float intervalMenuLeft;
    float graphLabelTextSize;
    float axisButtonHeight;
    float textMargin;
    Paint menuSelectedTextPaint;
    String sensorVendor;
    float intervalMenuTop;
    float graphLabelX;
    float axisButtonSpacing;
    float lineSpacing;
    Paint menuTitlePaint;
    float sensorPower;
    float intervalMenuWidth;
    float graphTitleY;
    float calPanelLeft;
    float compassCenterX;
    Paint menuArrowPaint;
    String sensorName;
    boolean pausePressed;
    float intervalMenuItemHeight;
    float graphLineWidth;
    float calPanelTop;
    float compassCenterY;
    Paint menuDividerPaint;
    float touchDownX;
    long pausePressTime;
    float intervalMenuTextX;
    float readoutX;
    float calPanelWidth;
    float compassRadius;
    Paint optionTextPaint;
    float touchDownY;
    float touchStartX;
    boolean clearPressed;
    float readoutY;
    float calPanelHeight;
    float tapHintX;
    Paint optionSelectedPaint;
    float touchStartY;
    long clearPressTime;
    float graphYAxisMenuLeft;
    float readoutTextSize;
    float calTextX;
    float tapHintY;
    Paint optionCheckPaint;
    float touchX;
    boolean calPressed;
    float graphYAxisMenuTop;
    float readoutLineHeight;
    float calTextY;
    Paint backgroundPaint;
    Paint calPanelPaint;
    float touchY;
    long calPressTime;
    float graphYAxisMenuWidth;
    float readoutUnitX;
    float calTextSize;
    Paint panelPaint;
    Paint calBorderPaint;
    boolean infoPressed;
    float graphYAxisMenuItemHeight;
    float bxLabelX;
    float calProgressLeft;
    Paint panelBorderPaint;
    Paint calTextPaint;
    long infoPressTime;
    float graphYAxisMenuTextX;
    float byLabelX;
    float calProgressTop;
    Paint dialFacePaint;
    Paint calProgressPaint;
    boolean soundPressed;
    float bzLabelX;
    float calProgressWidth;
    Paint dialRimPaint;
    Paint calProgressBackgroundPaint;
    long soundPressTime;
    float graphUpdateMenuLeft;
    float axisLabelY;
    float calProgressHeight;
    Paint dialTickPaint;
    Paint infoPanelPaint;
    boolean menuPressed;
    float graphUpdateMenuTop;
    float axisValueY;
    float infoPanelLeft;
    Paint dialMinorTickPaint;
    Paint infoBorderPaint;
    long menuPressTime;
    float graphUpdateMenuWidth;
    float axisTextSize;
    float infoPanelTop;
    Paint dialLabelPaint;
    Paint infoTextPaint;
    float graphUpdateMenuItemHeight;
    float magnitudeX;
    float infoPanelWidth;
    Paint dialArcPaint;
    Paint infoTitlePaint;
    boolean calDelayRunning;
    float graphUpdateMenuTextX;
    float magnitudeY;
    float infoPanelHeight;
    Paint needlePaint;
    Paint axisButtonPaint;
    long calDelayStartTime;
    float magnitudeTextSize;
    float infoTextSize;
    Paint needleShadowPaint;
    Paint axisButtonSelectedPaint;
    boolean calRunning;
    float calTimeMenuLeft;
    float statusX;
    float infoLineHeight;
    Paint needleCapPaint;
    Paint axisButtonTextPaint;
    long lastSampleTime;
    long calStartTime;
    float calTimeMenuTop;
    float statusY;
    float infoTextX;
    Paint dialValuePaint;
    Paint shadowPaint;
    float calTimeMenuWidth;
    float pauseButtonLeft;
    float menuTextSize;
    Paint dialUnitPaint;
    Paint dimPaint;
    float graphScaleMin;
    long lastBlinkTime;
    float calTimeMenuItemHeight;
    float pauseButtonTop;
    float menuTitleTextSize;
    Paint graphBackgroundPaint;
    Paint highlightPaint;
    float graphScaleMax;
    long lastCopyTime;
    float calTimeMenuTextX;
    float pauseButtonWidth;
    float menuArrowSize;
    Paint graphBorderPaint;
    Paint bitmapPaint;
    float pauseButtonHeight;
    float menuCornerRadius;
    Paint graphGridPaint;
    Path dialArcPath;
    float calDelayMenuLeft;
    float clearButtonLeft;
    float menuPadding;
    Paint graphLabelPaint;
    Bitmap pauseBitmap;
    RelativeLayout adLayout;
    float graphManualMin;
    float calDelayMenuTop;
    float clearButtonTop;
    float menuStrokeWidth;
    Paint graphBxPaint;
    Bitmap pauseHighlightBitmap;
    float graphManualMax;
    float calDelayMenuWidth;
    float clearButtonWidth;
    float buttonTextSize;
    Paint graphByPaint;
    Bitmap playBitmap;
    float graphDragStart;
    float calDelayMenuItemHeight;
    float clearButtonHeight;
    float buttonCornerRadius;
    Paint graphBzPaint;
    Bitmap playHighlightBitmap;
    SharedPreferences prefs;
    float graphDragRange;
    float calDelayMenuTextX;
    float calButtonLeft;
    float strokeWidth;
    Paint graphMagnitudePaint;
    Bitmap clearBitmap;
    Toast toast;
    float calButtonTop;
    float thinStrokeWidth;
    Paint graphTitlePaint;
    Bitmap clearHighlightBitmap;
    Canvas canvas;
    float dialScaleMenuLeft;
    float calButtonWidth;
    float thickStrokeWidth;
    Paint readoutPaint;
    Bitmap calBitmap;
    Handler handler;
    SoundPool soundPool;
    int mainMenuItemHeight;
    float dialScaleMenuTop;
    float calButtonHeight;
    float shadowOffset;
    Paint readoutLabelPaint;
    Bitmap calHighlightBitmap;
    GaugeView gaugeView;
    int clickSoundId;
    float mainMenuTextX;
    float dialScaleMenuWidth;
    float infoButtonLeft;
    float maxMinX;
    Paint readoutUnitPaint;
    Bitmap infoBitmap;
    Thread renderThread;
    float mainMenuTextSize;
    float dialScaleMenuItemHeight;
    float infoButtonTop;
    float maxMinY;
    Paint bxTextPaint;
    Bitmap infoHighlightBitmap;
    float mainMenuWidth;
    float dialScaleMenuTextX;
    float infoButtonWidth;
    float maxMinTextSize;
    Paint byTextPaint;
    Bitmap soundOnBitmap;
    float mainMenuLeft;
    float dialCenterX;
    float infoButtonHeight;
    float averageX;
    Matrix needleMatrix;
    Bitmap soundOffBitmap;
    long lastUpdateTime;
    float mainMenuBottom;
    float dialCenterY;
    float soundButtonLeft;
    float averageY;
    Matrix iconMatrix;
    Bitmap soundHighlightBitmap;
    long startTime;
    Thread audioThread;
    float mainMenuTop;
    float dialRadius;
    float soundButtonTop;
    float averageTextSize;
    Paint bzTextPaint;
    Bitmap menuBitmap;
    int audioBufferSize;
    float dialTextSize;
    float soundButtonWidth;
    float timerX;
    Paint magnitudeTextPaint;
    Bitmap menuHighlightBitmap;
    short[] audioBuffer;
    float needleLength;
    float soundButtonHeight;
    float timerY;
    Paint maxMinTextPaint;
    Bitmap dataIconOnBitmap;
    float screenWidth;
    float unitsMenuLeft;
    float needleWidth;
    float menuButtonLeft;
    float timerTextSize;
    Paint averageTextPaint;
    Bitmap dataIconOffBitmap;
    float screenHeight;
    float unitsMenuTop;
    float dialLabelRadius;
    float menuButtonTop;
    float copyHintX;
    Paint statusTextPaint;
    Bitmap gaugeIconOnBitmap;
    float displayScale;
    float unitsMenuWidth;
    float dialTickLength;
    float menuButtonWidth;
    float copyHintY;
    Paint timerTextPaint;
    Bitmap gaugeIconOffBitmap;
    int screenOrientation;
    long toneStartTime;
    float unitsMenuItemHeight;
    float dialMinorTickLength;
    float menuButtonHeight;
    float copyHintTextSize;
    Paint copyHintPaint;
    Bitmap dialBitmap;
    float unitsMenuTextX;
    float dialArcWidth;
    float dataIconLeft;
    float logoX;
    Paint buttonPaint;
    Bitmap needleBitmap;
    float currentAmplitude;
    float dialValueTextSize;
    float dataIconTop;
    float logoY;
    Paint buttonPressedPaint;
    Bitmap backgroundBitmap;
    boolean sensorEnabled = true;
    boolean amazonLinkEnabled = false;
    boolean adsEnabled = true;
    boolean initialized = false;
    boolean adsRemoved = false;
    long runCount = 0L;
    Boolean threadRunning;
    /**
     * The chained assignment starts both Boolean fields as FALSE.
     */
    Boolean surfaceCreated = threadRunning = Boolean.FALSE;
    int frameCount = 0;
    int frameDelay = 25;
    boolean copyPending = false;
    String statusText = "";
    String detailText = "";
    boolean sensorAvailable = false;
    float magnitude = 0.0F;
    float bx = 0.0F;
    float by = 0.0F;
    float bz = 0.0F;
    float smoothedMagnitude = 0.0F;
    float rawMagnitude = 0.0F;
    float fieldOffset = 0.0F;
    float previousMagnitude = -1.0F;
    float minMagnitude = 100000.0F;
    float displayBx = 0.0F;
    float displayBy = 0.0F;
    float displayBz = 0.0F;
    float displayMagnitude = 0.0F;
    float maxMagnitude = 0.0F;
    int sampleCount = 0;
    long sampleStartTime = 0L;
    long lastGraphTime = 0L;
    boolean sensorStarted = false;
    int unitsMode = 0;
    int updateIntervalMs = 350;
    int timeConstantMs = 500;
    float[] historyX = new float[220];
    float[] historyY = new float[220];
    float[] historyZ = new float[220];
    long[] historyTimes = new long[220];
    int historyIndex = 0;
    boolean soundEnabled = true;
    float soundVolume = 0.1F;
    boolean toneEnabled = false;
    AudioTrack audioTrack = null;
    boolean audioPlaying = false;
    float toneFrequency = 440.0F;
    boolean audioRunning = false;
    boolean audioPauseRequested = false;
    float targetAmplitude = 10000.0F;
    float amplitudeStep = 0.0F;
    float frequencyStep = 0.0F;
    float phase = 0.0F;
    float targetFrequency = 440.0F;
    float currentFrequency = 440.0F;
    boolean[] pointerActive = new boolean[20];
    int[] pointerIds = new int[20];
    boolean[] pointerMoved = new boolean[20];
    int[] pointerTargets = new int[20];
    int pointerCount = 0;
    boolean calibrating = false;
    int digitalDisplayMode = 0;
    float calProgress = 0.0F;
    float[] calXCoefficients = new float[3];
    float[] calCoefficients = new float[3];
    float calDelaySeconds = 0.0F;
    float calTimeSeconds = 1.0F;
    boolean graphAutoscale = false;
    float graphDataMin = 100000.0F;
    float graphDataMax = 0.0F;
    int graphSpeed = 0;
    float[] graphBx = new float[200];
    float[] graphBy = new float[200];
    float[] graphBz = new float[200];
    float[] graphMagnitude = new float[200];
    int graphIndex = 0;
    int graphCount = 0;
    int graphTick = 0;
    int graphSubsample = 4;
    float graphSumX = 0.0F;
    float graphSumY = 0.0F;
    float graphSumZ = 0.0F;
    float graphSumMagnitude = 0.0F;
    boolean holdActive = false;
    boolean holdPending = false;
    float dialValue = 0.0F;
    float dialTarget = 0.0F;
    float dialFullScale = 30.0F;
    float needleVelocity = 0.0F;
    float dialMinAngle = 0.0F;
    int dialScaleMode = 1;
    boolean peakHold = false;
    float peakDecay = 2.0F;
    float peakValue = 0.0F;
    int selectedAxis = 0;
    int[] axisState = new int[3];
    int[] axisPressCount = new int[3];
    int displayMode = 0;
    boolean dataViewOn = false;
    boolean gaugeViewOn = false;
    float[] rawField = new float[3];
    float[] filteredField = new float[3];
    float[] calibratedField = new float[3];
    float[] displayField = new float[3];
    int filterCount = 0;
    boolean paused = false;
    boolean menuOpen = false;
    float menuSlide = 0.0F;
    int selectedMenu = -1;
    int unitsOption = 0;
    int timeConstOption = 1;
    int intervalOption = 0;
    int graphYAxisOption = 0;
    int graphUpdateOption = 1;
    int calTimeOption = 0;
    int calDelayOption = 0;
    int dialScaleOption = 1;
    final Handler consentHandler = new Handler();
    Runnable consentRequestRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.requestConsentUpdate();
            MainActivity activity = MainActivity.this;
            // The check is posted right after the request. It then polls every 250 ms until
            // consentInfoReady is set, and the consent status is acted on only after that.
            activity.consentHandler.post(activity.consentCheckRunnable);
        }
    };
    // Waits until the consent information is available before acting on it.
    Runnable consentCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.consentInfoReady) {
                MainActivity.this.handleConsent();
            } else {
                MainActivity activity = MainActivity.this;
                activity.consentHandler.postDelayed(activity.consentCheckRunnable, 250L);
            }
        }
    };
    Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = MainActivity.this;
            if (activity.adsEnabled && !activity.adsRemoved) {
                // The layout is attached only once adLoaded is true, which may happen in this run
                // or a later one.
                if (!MainActivity.adLoaded) {
                    activity.addAdBanner();
                }
                // adAttached makes sure the banner layout is added to adContainer only once.
                // Android throws if a view that already has a parent is added again. Both flags
                // are static, so they keep their values across activity instances in the same
                // process.
                if (MainActivity.adLoaded && !MainActivity.adAttached) {
                    RelativeLayout adLayout = MainActivity.this.adLayout;
                    if (adLayout != null) {
                        MainActivity.adContainer.addView(adLayout);
                        MainActivity.adAttached = true;
                    }
                }
            }
        }
    };
    final Handler copyHandler = new Handler();
    Runnable copyRunnable = new Runnable() {
        @Override
        public void run() {
            String copyStr = MainActivity.this.statusText;
            // An empty status is replaced by a single space, so the clip and the toast always
            // carry at least one character.
            if (copyStr.length() < 1) {
                copyStr = " ";
            }
            ((ClipboardManager) MainActivity.this.getSystemService("clipboard"))
                    .setPrimaryClip(ClipData.newPlainText("Gauss Meter Values", copyStr));
            // Duration 1 is Toast.LENGTH_LONG. Gravity 49 is TOP | CENTER_HORIZONTAL (48 + 1),
            // which shows the message at the top centre.
            Toast toast = Toast.makeText(MainActivity.this, "\"" + copyStr + "\" copied to clipboard", 1);
            toast.setGravity(49, 0, 0);
            toast.show();
        }
    };
    // Periodic update; the delay is the update interval minus the time spent, kept within 20..1000 ms.
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTimeMillis = System.currentTimeMillis();
            MainActivity activity = MainActivity.this;
            if (!activity.paused && activity.sensorStarted) {
                activity.updateReadings();
            }
            // Only the time spent in updateReadings is subtracted. At 350 ms with 30 ms spent, the
            // next run is 320 ms later. At 100 ms with 90 ms spent, the 10 ms result is raised to
            // 20.
            int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
            MainActivity activity1 = MainActivity.this;
            int delay = activity1.updateIntervalMs - elapsed;
            if (delay < 20) {
                delay = 20;
            }
            int clampedDelay = delay > 1000 ? 1000 : delay;
            activity1.handler.postDelayed(this, clampedDelay);
        }
    };

    /**
     * Stores the menu options, calibration coefficients, display mode and run count under fixed
     * string keys. Renaming a key leaves the old value stored under the old name.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("OL_Units_SelectedOption", unitsOption);
        editor.putInt("OL_TimeConst_SelectedOption", timeConstOption);
        editor.putInt("OL_Interval_SelectedOption", intervalOption);
        editor.putInt("OL_GraphYAxis_SelectedOption", graphYAxisOption);
        editor.putInt("OL_GraphUpdate_SelectedOption", graphUpdateOption);
        editor.putInt("OL_CALTime_SelectedOption", calTimeOption);
        editor.putInt("OL_CALDelay_SelectedOption", calDelayOption);
        editor.putInt("OL_Dial_SelectedOption", dialScaleOption);
        editor.putFloat("CAL_Xcoeff0", calXCoefficients[0]);
        editor.putFloat("CAL_coeff0", calCoefficients[0]);
        editor.putFloat("CAL_Xcoeff1", calXCoefficients[1]);
        editor.putFloat("CAL_coeff1", calCoefficients[1]);
        editor.putFloat("CAL_Xcoeff2", calXCoefficients[2]);
        editor.putFloat("CAL_coeff2", calCoefficients[2]);
        int displayMode = digitalDisplayMode;
        // Display mode 2 is never stored; it is written as 0 instead.
        editor.putInt("DigDisplayMode", displayMode != 2 ? displayMode : 0);
        editor.putLong("RunCount", runCount);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }

    private void handleConsent() {
        int formShown;
        // Status 0 shows the consent form and loads no ads here. Any other status goes straight to
        // loadAdsForConsent.
        if (consentStatus == 0) {
            showConsentForm();
            formShown = 1;
        } else {
            formShown = 0;
        }
        if (formShown == 0) {
            loadAdsForConsent();
        }
    }

    private void loadAdsForConsent() {
        // When consent is required, ads start only for status 1 or 2, so the initial -1 and status
        // 0 load nothing. When it is not required, ads start whatever the status.
        if (consentRequired) {
            int status = consentStatus;
            if (status == 1) {
                initAds();
            } else if (status == 2) {
                initAds();
            }
        } else {
            initAds();
        }
    }

    // Derives the runtime values from the options selected in the menu.
    private void applySettings() {
        unitsMode = unitsOption;
        int dialScaleOption = this.dialScaleOption;
        dialScaleMode = dialScaleOption;
        // Options 0 to 3 give a full scale of 0.03, 0.3, 3 and 30. Option 4 (Logarithmic) leaves
        // dialFullScale at whatever it held before.
        if (dialScaleOption == 0) {
            dialFullScale = 0.03F;
        }
        if (dialScaleOption == 1) {
            dialFullScale = 0.3F;
        }
        if (dialScaleOption == 2) {
            dialFullScale = 3.0F;
        }
        if (dialScaleOption == 3) {
            dialFullScale = 30.0F;
        }
        // Each value below starts at its option 0 setting and is replaced only for the listed
        // higher options. An option value outside those keeps the default.
        calTimeSeconds = 1.0F;
        int calTime = calTimeOption;
        if (calTime == 1) {
            calTimeSeconds = 4.0F;
        }
        if (calTime == 2) {
            calTimeSeconds = 12.0F;
        }
        if (calTime == 3) {
            calTimeSeconds = 30.0F;
        }
        updateIntervalMs = 100;
        int interval = intervalOption;
        if (interval == 1) {
            updateIntervalMs = 350;
        }
        if (interval == 2) {
            updateIntervalMs = 1000;
        }
        timeConstantMs = 500;
        int timeConstOption = this.timeConstOption;
        if (timeConstOption == 1) {
            timeConstantMs = 1000;
        }
        if (timeConstOption == 2) {
            timeConstantMs = 2000;
        }
        if (timeConstOption == 3) {
            timeConstantMs = 5000;
        }
        calDelaySeconds = 0.0F;
        int calDelayOption = this.calDelayOption;
        if (calDelayOption == 1) {
            calDelaySeconds = 2.0F;
        }
        if (calDelayOption == 2) {
            calDelaySeconds = 10.0F;
        }
        if (calDelayOption == 3) {
            calDelaySeconds = 30.0F;
        }
        // Option 0 is the "Autoscale" entry; every other value selects the manual range.
        if (graphYAxisOption == 0) {
            graphAutoscale = true;
        } else {
            graphAutoscale = false;
        }
        // Options 0, 1 and 2 (Slow, Normal, Fast) give graphSpeed 2, 1 and 0.
        graphSpeed = 2 - graphUpdateOption;
    }

    private void registerSensor() {
        // While sensorAvailable is false, nothing is registered and the sensor fields keep their
        // previous values.
        if (sensorAvailable) {
            // Sensor type 2 is TYPE_MAGNETIC_FIELD, and a period of 25000 µs asks for about 40
            // samples per second. The sensor details below are read once, at registration.
            Sensor sensor = magneticSensor = sensorManager.getDefaultSensor(2);
            sensorManager.registerListener(this, sensor, 25000);
            sensorName = magneticSensor.getName();
            sensorVendor = magneticSensor.getVendor();
            sensorVersion = magneticSensor.getVersion();
            sensorResolution = magneticSensor.getResolution();
            sensorMaxRange = magneticSensor.getMaximumRange();
            sensorPower = magneticSensor.getPower();
        }
    }

    // Handles a touch on the open settings menu: picks a submenu from the main list
    // or an option from the open submenu; a touch elsewhere closes the menu.
    private void handleMenuTouch(float x, float y, int touchAction) {
        float menuSlide = this.menuSlide;
        int handled = 1;
        // Touches are handled only once menuSlide is past 50; before that every press closes the
        // menu.
        if (menuSlide > 50.0F) {
            float mainMenuLeft = this.mainMenuLeft;
            // Touches left of the main list's right edge go to the main list check below; touches
            // to its right are tested against the submenu chosen by selectedMenu.
            if (!(x < mainMenuWidth + mainMenuLeft)) {
                // inSubmenu records whether the touch landed inside the open submenu. Only the
                // dial scale branch copies it into handled, so a touch right of the main list that
                // misses every submenu closes the menu on a press.
                int inSubmenu;
                if (selectedMenu == 0) {
                    float left = unitsMenuLeft;
                    if (x > left && x < left + unitsMenuWidth) {
                        float top = unitsMenuTop;
                        if (y > top) {
                            float itemHeight = unitsMenuItemHeight;
                            if (y < itemHeight * 2.0F + top) {
                                // Submenu rows are counted down from the top. With a top of 200
                                // and a row height of 80, y = 290 gives floor(1.125) = 1, the
                                // second option. Picking the option that is already selected
                                // changes nothing.
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 2 && item != unitsOption) {
                                    unitsOption = item;
                                    applySettings();
                                }
                                inSubmenu = 1;
                            } else {
                                inSubmenu = 0;
                            }
                        } else {
                            inSubmenu = 0;
                        }
                    } else {
                        inSubmenu = 0;
                    }
                } else {
                    inSubmenu = 0;
                }
                if (selectedMenu == 1) {
                    float left = timeConstMenuLeft;
                    if (x > left && x < left + timeConstMenuWidth) {
                        float top = timeConstMenuTop;
                        if (y > top) {
                            float itemHeight = timeConstMenuItemHeight;
                            if (y < itemHeight * 4.0F + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 4 && item != timeConstOption) {
                                    timeConstOption = item;
                                    applySettings();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                if (selectedMenu == 2) {
                    float left = intervalMenuLeft;
                    if (x > left && x < left + intervalMenuWidth) {
                        float top = intervalMenuTop;
                        if (y > top) {
                            float itemHeight = intervalMenuItemHeight;
                            if (y < itemHeight * 3.0F + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 3 && item != intervalOption) {
                                    intervalOption = item;
                                    applySettings();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                if (selectedMenu == 3) {
                    float left = graphYAxisMenuLeft;
                    if (x > left && x < left + graphYAxisMenuWidth) {
                        float top = graphYAxisMenuTop;
                        if (y > top) {
                            float itemHeight = graphYAxisMenuItemHeight;
                            if (y < 2.0F * itemHeight + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 2 && item != graphYAxisOption) {
                                    graphYAxisOption = item;
                                    applySettings();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                if (selectedMenu == 4) {
                    float left = graphUpdateMenuLeft;
                    if (x > left && x < left + graphUpdateMenuWidth) {
                        float top = graphUpdateMenuTop;
                        if (y > top) {
                            float itemHeight = graphUpdateMenuItemHeight;
                            if (y < 3.0F * itemHeight + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 3 && item != graphUpdateOption) {
                                    graphUpdateOption = item;
                                    applySettings();
                                    // resetGraph runs after applySettings, so graphSpeed already
                                    // holds the value for the new option.
                                    resetGraph();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                if (selectedMenu == 5) {
                    float left = calTimeMenuLeft;
                    if (x > left && x < left + calTimeMenuWidth) {
                        float top = calTimeMenuTop;
                        if (y > top) {
                            float itemHeight = this.calTimeMenuItemHeight;
                            if (y < itemHeight * 4.0F + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 4 && item != calTimeOption) {
                                    calTimeOption = item;
                                    applySettings();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                if (selectedMenu == 6) {
                    float left = this.calDelayMenuLeft;
                    if (x > left && x < left + calDelayMenuWidth) {
                        float top = this.calDelayMenuTop;
                        if (y > top) {
                            float itemHeight = this.calDelayMenuItemHeight;
                            if (y < 4.0F * itemHeight + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 4 && item != calDelayOption) {
                                    calDelayOption = item;
                                    applySettings();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                if (selectedMenu == 7) {
                    float left = this.dialScaleMenuLeft;
                    if (x > left && x < left + dialScaleMenuWidth) {
                        float top = this.dialScaleMenuTop;
                        if (y > top) {
                            float itemHeight = this.dialScaleMenuItemHeight;
                            if (y < 5.0F * itemHeight + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 5 && item != dialScaleOption) {
                                    dialScaleOption = item;
                                    // The dial is snapped to the current magnitude before the new
                                    // scale applies, so the needle starts at the reading rather
                                    // than at its position on the old scale.
                                    dialValue = dialTarget = magnitude;
                                    applySettings();
                                }
                            } else {
                                handled = inSubmenu;
                            }
                        } else {
                            handled = inSubmenu;
                        }
                    } else {
                        handled = inSubmenu;
                    }
                } else {
                    handled = inSubmenu;
                }
            } else if (x > mainMenuLeft) {
                float mainMenuBottom = this.mainMenuBottom;
                if (y < mainMenuBottom) {
                    // Main menu rows are counted upward from mainMenuBottom, so the last row is 7
                    // and the first is 0. With a row height of 100 and a bottom of 900, y = 850
                    // gives floor(0.5) = 0 and item 7, while y = 150 gives floor(7.5) = 7 and item
                    // 0. A touch above the first row gives a negative item and clears the
                    // selection.
                    int item = 7 - (int) Math.floor((mainMenuBottom - y) / mainMenuItemHeight);
                    selectedMenu = item < 0 || item >= 8 ? -1 : item;
                } else {
                    handled = 0;
                }
            } else {
                handled = 0;
            }
        } else {
            handled = 0;
        }
        // Only a press (action 0, ACTION_DOWN) that no menu area took closes the menu. Moves and
        // releases outside it leave it open.
        if (handled == 0 && touchAction == 0) {
            menuOpen = false;
        }
    }
}
