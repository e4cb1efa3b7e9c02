/*
 * Runs a Gauss meter on the device magnetometer. onSensorChanged turns each sample into Gauss,
 * applies the per-axis scale and offset, and averages it over the Time Const window.
 * updateRunnable calls updateReadings every Update Speed interval to refresh the readout, min,
 * max, average, orientation, graph ring and calibration averaging. The GaugeView thread reads
 * these shared fields to draw the dial, readouts, panel, menus and buttons, while onTouch changes
 * them from the UI thread. onCreate loads preferences and applies settings before startWorker
 * builds the layout, paints and bitmaps in the background, and consent is settled before any ad is
 * requested.
 */
package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Locale;

/**
 * The activity is both the touch listener of the gauge view and the magnetometer listener, so one
 * instance owns the sensor state, the drawing state and the input state. The three threads
 * involved (UI, draw and audio) all read and write its fields directly.
 */
public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener
{
    /**
     * Consent result shared with the ad code. It is -1 until consent info arrives, 0 when the form
     * must be shown, 1 for personalized and 2 for non-personalized ads. While consent is required,
     * loadAdsForConsent starts ads only on 1 or 2.
     */
    static int consentStatus = -1;
    /**
     * Cleared by requestConsentUpdate when the request location is outside the EEA;
     * loadAdsForConsent then starts ads without looking at consentStatus.
     */
    static boolean consentRequired = true;
    /**
     * Only onConsentInfoUpdated sets this. consentCheckRunnable polls it every 250 ms and calls
     * handleConsent once it is true.
     */
    static boolean consentInfoReady;
    /**
     * Set by initAds. addAdBanner builds nothing until it is true.
     */
    static boolean adsRequested;
    /**
     * Set by addAdBanner as soon as the banner layout is built and its request made, which is
     * before any ad has actually arrived.
     */
    static boolean adLoaded;
    /**
     * Tells whether adLayout is currently a child of adContainer. This keeps it from being added
     * twice, and lets the info button remove it while the dialog is open.
     */
    static boolean adAttached;
    /**
     * Root view of the activity. It holds gaugeView and, once attached, the banner layout over it.
     */
    static FrameLayout adContainer;
    /**
     * The eight rows of the settings list, drawn top to bottom. A row's index is the value kept in
     * selectedMenu, and handleMenuTouch and the draw loop both branch on it.
     */
    static final String[] mainMenuLabels = {"Units", "Time Const", "Update Speed", "Graph Y-Axis", "Graph Update",
            "CAL Time", "CAL Delay", "Dial Scale"};
    /**
     * Indexed by unitsOption. applySettings copies that index into microTeslaMode, where 1 shows
     * every value multiplied by 100 as µT.
     */
    static final String[] unitLabels = {"Gauss", "Tesla"};
    /**
     * Indexed by timeConstOption. applySettings maps options 0 to 3 onto 500, 1000, 2000 and 5000
     * ms, the window onSensorChanged averages over.
     */
    static final String[] timeConstLabels = {"0.5 s", "1 s", "2s", "5s"};
    /**
     * Indexed by intervalOption. applySettings maps it to 100, 350 or 1000 ms between
     * updateReadings calls.
     */
    static final String[] updateSpeedLabels = {"100 ms", "350 ms", "1 s"};
    /**
     * Indexed by graphYAxisOption. Option 0 turns graphAutoscale on; option 1 leaves the range to
     * the one-finger pan and two-finger pinch.
     */
    static final String[] autoscaleLabels = {"Autoscale", "Manual"};
    /**
     * Indexed by graphUpdateOption. Since graphSpeed = 2 - option, Slow records one graph point
     * per 4 updates, Normal one per 2 and Fast one per update.
     */
    static final String[] speedLabels = {"Slow", "Normal", "Fast"};
    /**
     * Indexed by calTimeOption. applySettings maps it to the 1, 4, 12 or 30 s over which a
     * calibration point is averaged.
     */
    static final String[] calTimeLabels = {"1 s", "4 s", "12 s", "30 s"};
    /**
     * Indexed by calDelayOption. applySettings maps it to the 0, 2, 10 or 30 s waited after a tap
     * before averaging starts.
     */
    static final String[] calDelayLabels = {"0 s", "2 s", "10 s", "30 s"};
    /**
     * Indexed by dialScaleOption, which also becomes rangeMode. Entries 0 to 3 are linear
     * autoranging dials with growing steps; entry 4 is the logarithmic dial.
     */
    static final String[] dialScaleLabels = {"Linear - super fine", "Linear - fine", "Linear - normal",
            "Linear - coarse", "Logarithmic"};
    float timeConstMenuLeft;
    float graphLeft;
    float gaugeIconLeft;
    float layoutWidth;
    Paint buttonTextPaint;
    /**
     * Icon of the graph panel button, scaled in loadBitmaps. The draw loop shows
     * graphHighlightBitmap instead while the graph panel is selected.
     */
    Bitmap graphBitmap;
    /**
     * Obtained in onCreate. registerSensor registers this activity on it in onResume, and onPause
     * unregisters it.
     */
    SensorManager sensorManager;
    /**
     * Current needle rotation in degrees about its pivot, with 0 at the top of the dial. Each
     * frame the draw loop moves it toward needleTarget, which is kept within -35 to 35.
     */
    float needleAngle;
    float timeConstMenuTop;
    float graphTop;
    float gaugeIconTop;
    float layoutHeight;
    Paint buttonBorderPaint;
    float timeConstMenuWidth;
    /**
     * Width of the plotting box inside the panel, set by computeLayout. Each recorded point gets
     * graphWidth / (points shown + 2) pixels.
     */
    float graphWidth;
    float iconSize;
    /**
     * Left edge of the lower panel that holds the compass, graph, calibration table and menus.
     * Touch tests compare against it with strict inequalities, so a touch on the border itself
     * counts as outside.
     */
    float panelLeft;
    Paint menuBackgroundPaint;
    /**
     * Default magnetic field sensor, fetched again on every registerSensor call.
     */
    Sensor magneticSensor;
    float timeConstMenuItemHeight;
    /**
     * Height of the plotting box. The draw loop maps defaultMinimum..defaultMaximum onto it.
     */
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
    /**
     * Read at each registration and shown in the info dialog.
     */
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
    /**
     * Set to 0.6 of the panel height. It is the unit for the calibration table's row offsets and
     * its text sizes.
     */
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
    /**
     * Last input-error toast shown by the calibration entry dialogs.
     */
    Toast toast;
    float calButtonTop;
    float thinStrokeWidth;
    Paint graphTitlePaint;
    Bitmap clearHighlightBitmap;
    /**
     * Canvas locked from the surface for the current frame. Only the draw thread sets and uses it,
     * and drawGauge and drawScale paint onto it.
     */
    Canvas canvas;
    float dialScaleMenuLeft;
    float calButtonWidth;
    float thickStrokeWidth;
    Paint readoutPaint;
    Bitmap calBitmap;
    /**
     * UI-thread handler that keeps reposting updateRunnable. onPause removes the pending post.
     */
    Handler handler;
    /**
     * Plays the button click; onCreate loads clickSoundId into it.
     */
    SoundPool soundPool;
    int mainMenuItemHeight;
    float dialScaleMenuTop;
    float calButtonHeight;
    float shadowOffset;
    Paint readoutLabelPaint;
    Bitmap calHighlightBitmap;
    /**
     * Surface that shows the whole interface. Every touch on it reaches onTouch.
     */
    GaugeView gaugeView;
    /**
     * Id returned by SoundPool.load. Each click sound checks that it is non-zero and that
     * soundEnabled is set before playing.
     */
    int clickSoundId;
    float mainMenuTextX;
    float dialScaleMenuWidth;
    float infoButtonLeft;
    float maxMinX;
    Paint readoutUnitPaint;
    Bitmap infoBitmap;
    /**
     * Background thread started by startWorker to build the layout, paints and bitmaps.
     */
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
    /**
     * Half the needle bitmap width, and so the horizontal pivot inside that bitmap.
     */
    float dialCenterX;
    float infoButtonHeight;
    float averageX;
    Matrix needleMatrix;
    Bitmap soundOffBitmap;
    long lastUpdateTime;
    float mainMenuBottom;
    /**
     * 0.6 of dialWidth. Adding dialOffsetY to it gives the pivot's distance from the top of the
     * needle bitmap.
     */
    float dialCenterY;
    float soundButtonLeft;
    float averageY;
    Matrix iconMatrix;
    Bitmap soundHighlightBitmap;
    /**
     * Start of the current measurement, reset by resetState. The elapsed time beside the average
     * counts from here, minus time spent on hold.
     */
    long startTime;
    /**
     * Created by startAudioThread. Its loop ends when audioRunning turns false.
     */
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
    /**
     * Refilled with 1024 16-bit samples by playTone for every write to audioTrack.
     */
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
    /**
     * Overlay image scaled to the background size. It is drawn over the dial and needle each
     * frame.
     */
    Bitmap backgroundBitmap;
    boolean sensorEnabled = true;
    /**
     * When true, the info dialog's store link also opens the second store listing.
     */
    boolean amazonLinkEnabled = false;
    /**
     * adRunnable builds and attaches the banner only while adsEnabled is true and adsRemoved is
     * false.
     */
    boolean adsEnabled = true;
    boolean adsRemoved = false;
    /**
     * Number of onCreate calls, kept in preferences under RunCount.
     */
    long runCount = 0L;
    Boolean threadRunning;
    Boolean surfaceCreated = threadRunning = Boolean.FALSE;
    int frameCount = 0;
    int frameDelay = 25;
    boolean copyPending = false;
    /**
     * The three readout lines of the latest frame. copyRunnable puts this text on the clipboard.
     */
    String statusText = "";
    /**
     * Built line by line during a frame and handed to statusText only when complete, so statusText
     * always refers to a full three-line text.
     */
    String detailText = "";
    boolean sensorAvailable = false;
    float magnitude = 0.0F;
    float bx = 0.0F;
    float by = 0.0F;
    float bz = 0.0F;
    /**
     * Mean of the per-sample magnitudes over the averaging window, in Gauss. updateReadings copies
     * it into fieldMagnitude.
     */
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
    /**
     * False until the first sensor event. Until then updateReadings is skipped and the elapsed
     * time does not advance.
     */
    boolean sensorStarted = false;
    int unitsMode = 0;
    /**
     * Overwritten by applySettings in onCreate. updateRunnable subtracts the update's own run time
     * from it.
     */
    int updateIntervalMs = 350;
    /**
     * Age in ms at which onSensorChanged stops adding older samples to the average.
     */
    int timeConstantMs = 500;
    /**
     * Ring of the last 220 calibrated X samples in Gauss. At the requested 25000 µs sensor period,
     * about 40 samples a second, it spans about 5.5 s, a little more than the longest 5 s window.
     */
    float[] historyX = new float[220];
    float[] historyY = new float[220];
    float[] historyZ = new float[220];
    /**
     * Arrival time in ms of each ring slot, used to cut the average off at timeConstantMs.
     */
    long[] historyTimes = new long[220];
    /**
     * Next slot to write. The newest sample sits one slot before it, wrapped.
     */
    int historyIndex = 0;
    /**
     * Gates the button click sound.
     */
    boolean soundEnabled = true;
    /**
     * Used as the click volume and to scale the tone. 32767 × 0.1 gives the tone a peak amplitude
     * of about 3277.
     */
    float soundVolume = 0.1F;
    boolean toneEnabled = false;
    /**
     * Created by startAudioThread, and released by that same thread once audioRunning turns false.
     */
    AudioTrack audioTrack = null;
    /**
     * Toggled by the speaker button. While it is true, the audio thread keeps writing tone
     * buffers.
     */
    boolean audioPlaying = false;
    float toneFrequency = 440.0F;
    /**
     * Keeps the audio thread's loop alive. The speaker button starts the thread when this is
     * false, and onPause clears it.
     */
    boolean audioRunning = false;
    /**
     * Set when the speaker is switched off. The audio thread then fades one buffer to silence
     * before pausing the track.
     */
    boolean audioPauseRequested = false;
    float targetAmplitude = 10000.0F;
    float amplitudeStep = 0.0F;
    float frequencyStep = 0.0F;
    /**
     * Sine phase carried from one buffer to the next, so the wave has no jump where buffers join.
     */
    float phase = 0.0F;
    float targetFrequency = 440.0F;
    /**
     * Frequency playTone is actually producing. It glides toward targetFrequency by one step per
     * buffer.
     */
    float currentFrequency = 440.0F;
    /**
     * One slot per pointer id, up to 20, for the graph pan and pinch gesture. A slot is set while
     * that finger belongs to the gesture.
     */
    boolean[] pointerActive = new boolean[20];
    int[] pointerIds = new int[20];
    boolean[] pointerMoved = new boolean[20];
    int[] pointerTargets = new int[20];
    /**
     * Number of fingers in the pan or pinch gesture: 0 for none, 1 for a pan, 2 for a pinch.
     */
    int pointerCount = 0;
    /**
     * True while the calibration screen (digDisplayMode 2) is showing.
     */
    boolean calibrating = false;
    int digitalDisplayMode = 0;
    float calProgress = 0.0F;
    float[] calXCoefficients = new float[3];
    float[] calCoefficients = new float[3];
    /**
     * Seconds waited after tapping a Measure cell before averaging begins.
     */
    float calDelaySeconds = 0.0F;
    /**
     * Seconds over which a calibration point is averaged.
     */
    float calTimeSeconds = 1.0F;
    /**
     * Set from graphYAxisOption. When true, the draw loop fits the graph range to the recorded
     * data each frame.
     */
    boolean graphAutoscale = false;
    float graphDataMin = 100000.0F;
    float graphDataMax = 0.0F;
    /**
     * Set by applySettings to 0, 1 or 2. updateReadings records one graph point per 2^graphSpeed
     * updates; the graph shows 100 points at 0 and 200 otherwise.
     */
    int graphSpeed = 0;
    float[] graphBx = new float[200];
    float[] graphBy = new float[200];
    float[] graphBz = new float[200];
    float[] graphMagnitude = new float[200];
    int graphIndex = 0;
    int graphCount = 0;
    /**
     * Updates summed since the last recorded graph point.
     */
    int graphTick = 0;
    /**
     * Recomputed from graphSpeed on every update, so its starting value of 4 is replaced at once.
     */
    int graphSubsample = 4;
    /**
     * Running sums for the next graph point, divided by graphTick when that point is recorded.
     */
    float graphSumX = 0.0F;
    float graphSumY = 0.0F;
    float graphSumZ = 0.0F;
    float graphSumMagnitude = 0.0F;
    /**
     * Hold, toggled by the pause button. updateReadings returns at once while it is set, so
     * readouts, graph, statistics and calibration averaging all freeze.
     */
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
    /**
     * Per axis, the highest calibration point whose actual value has been entered: 0 for none,
     * then 1 or 2. applyCalibration fits an offset for 1 and scale plus offset for 2.
     */
    int[] axisState = new int[3];
    int[] axisPressCount = new int[3];
    int displayMode = 0;
    boolean dataViewOn = false;
    boolean gaugeViewOn = false;
    /**
     * Latest sample per axis in Gauss, before calibration. Calibration averaging reads this, so a
     * measured point does not depend on the calibration in use.
     */
    float[] rawField = new float[3];
    /**
     * Per-axis average of calibrated samples over the time-constant window.
     */
    float[] filteredField = new float[3];
    /**
     * Latest sample per axis after scale and offset. It is written into the history ring.
     */
    float[] calibratedField = new float[3];
    float[] displayField = new float[3];
    /**
     * Number of valid slots in the history ring, capped at 220. applyCalibration resets it to 0 so
     * the average holds only samples taken with the new calibration.
     */
    int filterCount = 0;
    /**
     * True between onPause and onResume. updateRunnable skips updates while it is set.
     */
    boolean paused = false;
    /**
     * Whether the settings list is open or opening. The draw loop animates menuSlide toward 100 or
     * 0 from it.
     */
    boolean menuOpen = false;
    /**
     * Runs from 0 (closed) to 100 (fully open). A new pan gesture can start only when it is
     * exactly 0, and handleMenuTouch acts only above 50.
     */
    float menuSlide = 0.0F;
    /**
     * Row of the open submenu, or -1 for none.
     */
    int selectedMenu = -1;
    /**
     * Selected option indexes. savePreferences persists them and applySettings turns them into
     * runtime values.
     */
    int unitsOption = 0;
    int timeConstOption = 1;
    int intervalOption = 0;
    int graphYAxisOption = 0;
    int graphUpdateOption = 1;
    int calTimeOption = 0;
    int calDelayOption = 0;
    int dialScaleOption = 1;
    /**
     * UI-thread handler that runs the consent request and then polls for its answer.
     */
    final Handler consentHandler = new Handler();
    /**
     * Posted once from onCreate. It starts the consent info request, then at once starts polling
     * for its answer.
     */
    Runnable consentRequestRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.requestConsentUpdate();
            MainActivity activity = MainActivity.this;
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
    /**
     * Posted by initAds. It builds the banner if it is not yet built, then attaches it to
     * adContainer once; adAttached keeps it from being added twice.
     */
    Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = MainActivity.this;
            if (activity.adsEnabled && !activity.adsRemoved) {
                if (!MainActivity.adLoaded) {
                    activity.addAdBanner();
                }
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
    /**
     * Posted on delayHandler by a one-second press on the readout area. It copies statusText to
     * the clipboard and confirms with a toast at the top of the screen.
     */
    Runnable copyRunnable = new Runnable() {
        @Override
        public void run() {
            String copyStr = MainActivity.this.statusText;
            // An empty text is replaced by one space, so the clip and the toast always carry
            // content.
            if (copyStr.length() < 1) {
                copyStr = " ";
            }
            ((ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Gauss Meter Values", copyStr));
            Toast toast = Toast.makeText(MainActivity.this, "\"" + copyStr + "\" copied to clipboard", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    };
    // Periodic update; the delay is the update interval minus the time spent, kept within 20..1000 ms.
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTimeMillis = System.currentTimeMillis();
            MainActivity activity = MainActivity.this;
            // An update runs only when the activity is not paused and a sensor sample has arrived.
            // The runnable reposts itself either way, until onPause removes it.
            if (!activity.paused && activity.sensorStarted) {
                activity.updateReadings();
            }
            int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
            MainActivity activity1 = MainActivity.this;
            // Example: at 350 ms with a 12 ms update, the next run comes 338 ms later. An update
            // that ran longer than 330 ms still waits the minimum 20 ms.
            int delay = activity1.updateIntervalMs - elapsed;
            if (delay < 20) {
                delay = 20;
            }
            int clampedDelay = delay > 1000 ? 1000 : delay;
            activity1.handler.postDelayed(this, clampedDelay);
        }
    };

    /**
     * Writes every menu option, the per-axis calibration and the run count. It runs from onPause,
     * so a calibration set or cleared on screen reaches storage only then. commit writes
     * synchronously before onPause returns.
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
        // CAL_Xcoeff keys hold the per-axis scale and CAL_coeff keys the offset, the same pairing
        // loadPreferences reads back.
        editor.putFloat("CAL_Xcoeff0", calibrationScale[0]);
        editor.putFloat("CAL_coeff0", calCoeffs[0]);
        editor.putFloat("CAL_Xcoeff1", calibrationScale[1]);
        editor.putFloat("CAL_coeff1", calCoeffs[1]);
        editor.putFloat("CAL_Xcoeff2", calibrationScale[2]);
        editor.putFloat("CAL_coeff2", calCoeffs[2]);
        int displayMode = digDisplayMode;
        // Mode 2 (the calibration screen) is saved as 0, so the next start shows the compass panel
        // rather than a half-finished calibration.
        editor.putInt("DigDisplayMode", displayMode != 2 ? displayMode : 0);
        editor.putLong("RunCount", runCount);
        editor.commit();
    }

    /**
     * Called once consent info is ready. Status 0 shows the form, whose close handler loads ads
     * later; any other status goes straight to loadAdsForConsent.
     */
    private void handleConsent() {
        int formShown;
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

    /**
     * Starts ads only when the status allows. With consent required, statuses 1 and 2 call initAds
     * while 0 and -1 do nothing; without the requirement, initAds always runs.
     */
    private void loadAdsForConsent() {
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
        // The unit and dial options are copied as they are into microTeslaMode and rangeMode,
        // which the draw loop reads every frame.
        microTeslaMode = unitsOption;
        int dialScaleOption = this.dialScaleOption;
        rangeMode = dialScaleOption;
        // dialFullScale is set for the four linear scales; option 4, the logarithmic dial, keeps
        // the previous value.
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
        // Reset to the option 0 value first, so an index outside 1 to 3 falls back to 1 s. The
        // update interval, time constant and delay below follow the same pattern. Example:
        // calTimeOption 2 gives 12 s.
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
        if (graphYAxisOption == 0) {
            graphAutoscale = true;
        } else {
            graphAutoscale = false;
        }
        // The Graph Update options run Slow, Normal, Fast (0, 1, 2), so this gives graphSpeed 2, 1
        // and 0.
        graphSpeed = 2 - graphUpdateOption;
    }

    /**
     * Called from every onResume and paired with unregisterListener in onPause, so each resume
     * registers once.
     */
    private void registerSensor() {
        // While magnetometerFound is false, nothing is registered and the sensor fields keep their
        // previous values.
        if (magnetometerFound) {
            // A period of 25000 µs asks for about 40 samples per second. The sensor details below
            // are read once, at registration.
            Sensor sensor = magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, sensor, 25000);
            name = magneticSensor.getName();
            sensorVendor = magneticSensor.getVendor();
            sensorVersion = magneticSensor.getVersion();
            resolution = magneticSensor.getResolution();
            maxRange = magneticSensor.getMaximumRange();
            power = magneticSensor.getPower();
        }
    }

    // Handles a touch on the open settings menu: picks a submenu from the main list
    // or an option from the open submenu; a touch elsewhere closes the menu.
    private void handleMenuTouch(float x, float y, int touchAction) {
        // handled starts at 1 and drops to 0 when the touch misses every menu area. A miss on
        // ACTION_DOWN closes the menu at the end of the method.
        int handled = 1;
        // The list reacts only once menuSlide passes 50, the point where the draw loop starts
        // drawing its rows.
        if (menuSlide > 50.0F) {
            float mainMenuLeft = this.mainMenuX;
            // Touches right of the main list go to the open submenu, and x is tested against that
            // submenu's own rectangle.
            if (!(x < mainMenuWidth + mainMenuLeft)) {
                int inSubmenu;
                if (selectedMenu == 0) {
                    float left = unitsMenuX;
                    if (x > left && x < left + unitsMenuWidth) {
                        float top = unitsMenuY;
                        if (y > top) {
                            float itemHeight = unitsMenuItemHeight;
                            if (y < itemHeight * 2.0F + top) {
                                // Row counted from the submenu top. Example: top 400, row height
                                // 60 and y 470 give floor(70 / 60) = row 1, here Tesla.
                                int item = (int) Math.floor((y - top) / itemHeight);
                                // Only a different option triggers applySettings; a touch on the
                                // current option still counts as handled, so the menu stays open.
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
                // For rows 1 to 7, inSubmenu keeps the 0 set above unless the touch lands on a row
                // of that submenu's list.
                if (selectedMenu == 1) {
                    float left = timeConstMenuX;
                    if (x > left && x < left + timeConstMenuWidth) {
                        float top = timeConstMenuY;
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
                    float left = updateSpeedMenuX;
                    if (x > left && x < left + updateSpeedMenuWidth) {
                        float top = updateSpeedMenuY;
                        if (y > top) {
                            float itemHeight = updateSpeedMenuItemHeight;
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
                    float left = autoscaleMenuX;
                    if (x > left && x < left + autoscaleMenuWidth) {
                        float top = autoscaleMenuY;
                        if (y > top) {
                            float itemHeight = autoscaleMenuItemHeight;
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
                    float left = speedMenuX;
                    if (x > left && x < left + speedMenuWidth) {
                        float top = speedMenuY;
                        if (y > top) {
                            float itemHeight = speedMenuItemHeight;
                            if (y < 3.0F * itemHeight + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 3 && item != graphUpdateOption) {
                                    graphUpdateOption = item;
                                    applySettings();
                                    // Changing the graph update speed also empties the graph ring,
                                    // so points recorded at the old spacing are dropped.
                                    resetGraph();
                                }
                                inSubmenu = 1;
                            }
                        }
                    }
                }
                // In computeLayout the CAL Time and CAL Delay lists have identical rectangles, so
                // this test covers the same area the draw loop fills for row 5.
                if (selectedMenu == 5) {
                    float left = calTimeMenuX;
                    if (x > left && x < left + calTimeMenuWidth) {
                        float top = calTimeMenuY;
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
                    float left = this.calDelayMenuX;
                    if (x > left && x < left + calDelayMenuWidth) {
                        float top = this.calDelayMenuY;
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
                    float left = this.dialScaleMenuX;
                    if (x > left && x < left + dialScaleMenuWidth) {
                        float top = this.dialScaleMenuY;
                        if (y > top) {
                            float itemHeight = this.dialScaleMenuItemHeight;
                            if (y < 5.0F * itemHeight + top) {
                                int item = (int) Math.floor((y - top) / itemHeight);
                                if (item >= 0 && item < 5 && item != dialScaleOption) {
                                    dialScaleOption = item;
                                    // Switching the dial scale starts dialValue and dialTarget at
                                    // the current magnitude.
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
                    // For rows 0 to 6, their own test above decides whether the touch was handled.
                    handled = inSubmenu;
                }
            } else if (x > mainMenuLeft) {
                float mainMenuBottom = this.mainMenuY;
                if (y < mainMenuBottom) {
                    // Rows count up from the list bottom. Example: bottom 1000 and row height 60
                    // give y 950 → 7 - 0 = row 7 (Dial Scale) and y 530 → 7 - 7 = row 0 (Units). y
                    // 500 gives -1, which closes any submenu but leaves the menu open.
                    int item = 7 - (int) Math.floor((mainMenuBottom - y) / menuItemHeight);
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
        // Only a press that no menu area took closes the menu. Moves and releases outside it
        // leave it open.
        if (handled == 0 && touchAction == MotionEvent.ACTION_DOWN) {
            menuOpen = false;
        }
    }

    // Values the update computes for the draw loop (Gauss).
    float fieldX, fieldY, fieldZ, fieldMagnitude;
    /**
     * Azimuth comes from atan2(y, x) and lies in -180..180 degrees; elevation lies in -90..90
     * degrees.
     */
    float azimuthDegrees, elevationDegrees;
    /**
     * needleTarget is the angle the needle moves toward. referenceMagnitude is the value the
     * linear dial glides to at its top. logField is the reading in decades for the logarithmic
     * dial. elapsedSeconds is the time shown beside the average.
     */
    float needleTarget, referenceMagnitude, logField, elapsedSeconds;
    // The graph history: 200-slot rings written at recordIndex.
    float[] recordedFieldX = new float[200];
    float[] recordedFieldY = new float[200];
    float[] recordedFieldZ = new float[200];
    float[] recordedMagnitude = new float[200];
    /**
     * Handshake with the draw loop. updateReadings sets updating while it writes a point; the draw
     * loop waits for it to clear and then sets recordLocked while it reads the ring.
     */
    boolean updating = false;
    /**
     * While this is set, updateReadings keeps summing but records nothing. The next point then
     * averages every update summed in the meantime.
     */
    boolean recordLocked = false;
    // The number of steps startWorker counts in loadingStep.
    int loadingTotal = 3;

    /**
     * Sets up everything the other methods rely on, in order: screen size and density for
     * computeLayout, saved options, runtime settings, the sensor check, the click sound, the view
     * tree, a fresh measurement, the background layout worker and the consent chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        canvasWidth = metrics.widthPixels;
        canvasHeight = metrics.heightPixels;
        // computeLayout scales text and strokes in steps of dialSize/160, the screen density.
        dialSize = metrics.densityDpi;
        // Preferences must load before applySettings, which turns the saved option indexes into
        // intervals, times and scales.
        loadPreferences();
        runCount++;
        applySettings();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only presence is checked here. registerSensor reads this flag and does the registration
        // in onResume.
        magnetometerFound = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        // Up to two click sounds can overlap on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        handler = new Handler();
        gaugeView = new GaugeView(this);
        gaugeView.setOnTouchListener(this);
        // A FrameLayout root lets the ad banner be placed over the gauge view later without
        // rebuilding the view.
        adContainer = new FrameLayout(this);
        adContainer.addView(gaugeView);
        setContentView(adContainer);
        // Reset before the worker starts, so startTime and the statistics are in place before the
        // first frame.
        resetState();
        // Layout, paints and bitmaps are built off the UI thread. The draw loop shows a loading
        // ring until initialized is set.
        startWorker();
        consentHandler.post(consentRequestRunnable);
    }

    /**
     * Restarts what onPause stopped: touches are accepted again, the sensor is registered, a new
     * draw thread starts and the update loop is posted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        isResumed = true;
        registerSensor();
        gaugeView.resume();
        handler.post(updateRunnable);
    }

    /**
     * Stops input, sensor, updates and drawing. gaugeView.pause waits for the draw thread to end
     * before the preferences are saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        isResumed = false;
        sensorManager.unregisterListener(this);
        handler.removeCallbacks(updateRunnable);
        gaugeView.pause();
        // The audio thread ends and releases the track.
        audioRunning = false;
        audioPlaying = false;
        savePreferences();
    }

    // Takes one sample: µT to Gauss, the axis calibration, then the average over the last
    // timeConstantMs. The average starts from the first sample, so no lower value is made up.
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Runs for every sensor sample. Since registerListener got no handler, samples arrive on
        // the main thread, the same one that runs updateReadings.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Android reports the field in µT, and multiplying by 0.01 gives Gauss (1 G = 100 µT).
            // Example: 45 µT becomes 0.45 G.
            rawField[i] = event.values[i] * 0.01f;
            // Scale and offset per axis come from the last Set CAL or from preferences; a scale of
            // 1 with offset 0 leaves the value unchanged.
            calibratedField[i] = rawField[i] * calibrationScale[i] + calCoeffs[i];
        }
        historyX[historyIndex] = calibratedField[0];
        historyY[historyIndex] = calibratedField[1];
        historyZ[historyIndex] = calibratedField[2];
        historyTimes[historyIndex] = now;
        // The ring wraps after 220 samples, overwriting the oldest.
        historyIndex = (historyIndex + 1) % historyTimes.length;
        if (filterCount < historyTimes.length) filterCount++;
        float sx = 0, sy = 0, sz = 0, sb = 0;
        int n = 0;
        // Walks back from the newest sample. The n > 0 test always keeps the newest one, so n is
        // at least 1 when the sums are divided below.
        for (int k = historyIndex - 1; n < filterCount; k--, n++) {
            if (k < 0) k += historyTimes.length;
            // Stops at the first sample at least timeConstantMs older than now. Example: at about
            // 40 samples a second and 500 ms, roughly 20 samples are averaged.
            if (n > 0 && now - historyTimes[k] >= timeConstantMs) break;
            sx += historyX[k];
            sy += historyY[k];
            sz += historyZ[k];
            // The magnitude is averaged sample by sample, so a turning field does not dip.
            sb += (float) Math.sqrt(historyX[k] * historyX[k] + historyY[k] * historyY[k] + historyZ[k] * historyZ[k]);
        }
        filteredField[0] = sx / n;
        filteredField[1] = sy / n;
        filteredField[2] = sz / n;
        smoothedMagnitude = sb / n;
        sensorStarted = true;
    }

    // Runs every Update Speed interval: readout, averages, orientation, graph and calibration.
    private void updateReadings() {
        if (holdActive) return;   // on hold the readout and the time stay as they are
        long now = System.currentTimeMillis();
        fieldX = filteredField[0];
        fieldY = filteredField[1];
        fieldZ = filteredField[2];
        fieldMagnitude = smoothedMagnitude;
        // resetState leaves maxField at -1 and minField at 100000, so the first update after a
        // reset sets both.
        if (fieldMagnitude > maxField) maxField = fieldMagnitude;
        if (fieldMagnitude < minField) minField = fieldMagnitude;
        // Running sums since the last reset. averageField is their mean, and sumMagnitude2
        // collects the squares.
        sumMagnitude += fieldMagnitude;
        sumMagnitude2 += fieldMagnitude * fieldMagnitude;
        sumCount++;
        sampleCount++;
        // sumCount counts updates, not sensor samples, so every update weighs the same however
        // many samples arrived in between.
        averageField = sumMagnitude / sumCount;
        // Heading in the device plane, and the inclination of the field out of it.
        azimuthDegrees = (float) Math.toDegrees(Math.atan2(fieldY, fieldX));
        elevationDegrees = (float) Math.toDegrees(Math.atan2(fieldZ, Math.hypot(fieldX, fieldY)));

        // Graph Update Fast, Normal and Slow (graphSpeed 0, 1, 2) record every 1, 2 or 4 updates.
        graphSubsample = 1 << graphSpeed;
        graphSumX += fieldX;
        graphSumY += fieldY;
        graphSumZ += fieldZ;
        graphSumMagnitude += fieldMagnitude;
        graphTick++;
        // A point is written only when enough updates have been summed and the draw loop is not
        // reading the ring. Example: Slow at 350 ms writes a point every 1.4 s, so 200 points span
        // 280 s.
        if (graphTick >= graphSubsample && !recordLocked) {
            updating = true;
            recordedFieldX[recordIndex] = graphSumX / graphTick;
            recordedFieldY[recordIndex] = graphSumY / graphTick;
            recordedFieldZ[recordIndex] = graphSumZ / graphTick;
            recordedMagnitude[recordIndex] = graphSumMagnitude / graphTick;
            // recordIndex becomes the next slot, and recordCount stops at 200 once the ring is
            // full.
            recordIndex = (recordIndex + 1) % 200;
            if (recordCount < 200) recordCount++;
            updating = false;
            graphTick = 0;
            graphSumX = graphSumY = graphSumZ = graphSumMagnitude = 0;
        }

        // Calibration point: wait CAL Delay, then average the uncalibrated axis for CAL Time.
        if (calibrating2) {
            if (!calibrationStarted) {
                // Delay phase. Nothing is summed until calDelaySeconds has passed since the row
                // was tapped; the tick that ends the delay only opens the averaging window.
                if (now - delayStartTime >= calDelaySeconds * 1000f) {
                    calibrationStarted = true;
                    averageStartTime = now;
                    windowSumX = 0;
                    averageCounter = 0;
                }
            } else {
                // Sums the uncalibrated reading of the selected axis once per update, not once per
                // sensor sample. Example: CAL Time 1 s at 350 ms updates sums three readings,
                // taken at 350, 700 and 1050 ms.
                windowSumX += rawField[calibrationAxis];
                averageCounter++;
                if (now - averageStartTime >= calTimeSeconds * 1000f) {
                    // Step 1 stores the first measured point; any other step stores the second.
                    if (calibrationStep == 1) measured1[calibrationAxis] = windowSumX / averageCounter;
                    else measured2[calibrationAxis] = windowSumX / averageCounter;
                    // actualCount rises to the step just measured, which lets onTouch open the
                    // Actual entry for that row.
                    if (actualCount[calibrationAxis] < calibrationStep) actualCount[calibrationAxis] = calibrationStep;
                    calibrating2 = false;
                }
            }
        }
    }

    // Set CAL: one point gives the offset, two points the scale and offset from measured to
    // actual. Nothing changes and false is returned where a scale cannot be computed.
    private boolean applyCalibration() {
        // The new arrays are filled first and swapped in only after every axis has passed, so a
        // false return leaves the old calibration in place. Axes with axisState 0 copy their old
        // scale and offset.
        float[] scale = new float[3];
        float[] offset = new float[3];
        for (int i = 0; i < 3; i++) {
            scale[i] = calibrationScale[i];
            offset[i] = calCoeffs[i];
            if (axisState[i] == 1) {
                scale[i] = 1.0F;
                // One point: the scale resets to 1 and the offset moves the measured raw value
                // onto the actual one. Example: measured 0.48 G with actual 0.50 G gives offset
                // 0.02.
                offset[i] = actual1[i] - measured1[i];
            }
            if (axisState[i] == 2) {
                if (measured2[i] == measured1[i]) return false;
                // Two points: the line through (measured1, actual1) and (measured2, actual2).
                // Example: measured 0.5 and 1.5 G against actual 1 and 3 G gives scale 2 and
                // offset 0. The measured values are raw, so the new mapping replaces the old one
                // instead of stacking on it.
                scale[i] = (actual2[i] - actual1[i]) / (measured2[i] - measured1[i]);
                offset[i] = actual1[i] - scale[i] * measured1[i];
            }
        }
        calibrationScale = scale;
        calCoeffs = offset;
        filterCount = 0;   // the average starts again from calibrated samples
        return true;
    }

    // After the consent form closes with a status: start the ads that the status allows.
    private void refreshDisplay() {
        loadAdsForConsent();
    }

    /**
     * Empties the graph ring and the partial sums. It runs when Graph Update changes, so the next
     * point starts a fresh subsampling run.
     */
    private void resetGraph() {
        recordIndex = 0;
        recordCount = 0;
        graphTick = 0;
        graphSumX = graphSumY = graphSumZ = graphSumMagnitude = 0;
    }

    // A tone whose pitch rises an octave for each tenfold field: 220 Hz at 1 µT, 880 Hz at 1 Gauss.
    private void startAudioThread() {
        // Each playTone call fills and writes this buffer of 1024 samples, about 23 ms of sound at
        // 44100 Hz.
        audioBuffer = new short[1024];
        // 44100 Hz mono 16-bit track in streaming mode with an 8192-byte buffer. In this mode
        // writes block while the buffer is full, and that blocking paces the loop below.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 8192, AudioTrack.MODE_STREAM);
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until audioRunning turns false, then releases the track it owns.
                while (audioRunning) {
                    if (audioPlaying) {
                        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) audioTrack.play();
                        currentAmplitude = 32767.0F * soundVolume;
                        // Pitch from the field: 220 × 2^log10(µT), with values under 1 µT held at
                        // 1. Example: 0.5 G is 50 µT, and log10 50 = 1.70 gives about 715 Hz.
                        playTone((float) (220.0 * Math.pow(2.0, Math.log10(Math.max(fieldMagnitude * 100.0F, 1.0F)))));
                    } else if (audioPauseRequested) {
                        currentAmplitude = 0;
                        // With currentAmplitude at 0, playTone ramps down from the last level
                        // across this buffer before the track pauses.
                        playTone(currentFrequency);   // one buffer fading to silence
                        audioTrack.pause();
                        // Records when the fade finished. While the thread runs, the speaker
                        // button ignores presses within 350 ms of this time.
                        holdPressTime = System.currentTimeMillis();
                        audioPauseRequested = false;
                    } else {
                        // Idle, with no tone and no pending fade, so the thread polls every 20 ms.
                        try { Thread.sleep(20); } catch (InterruptedException e) { }
                    }
                }
                audioTrack.release();
            }
        });
        audioThread.start();
    }
    // *** consent and ads
    static boolean consentInfoUpdated;


    /**
     * Checked by addAdBanner, both before building the layout and before adding the AdView.
     */
    boolean showAds = true;
    /**
     * Picks the test ad unit branch in addAdBanner.
     */
    boolean useTestAdUnit = false;
    float adTopOffset, adHeight;                                  // distance from top of screen in pixels, height in pixels
    /**
     * Posts adRunnable from initAds.
     */
    final Handler uiHandler = new Handler();

    // *** general state
    boolean firstStart = true;
    boolean soundOn = false;
    int sensorAccuracy = 0;
    /**
     * True when the device has a magnetic field sensor. It is set in onCreate, gates
     * registerSensor and picks the sensor text in the info dialog.
     */
    boolean magnetometerFound = false;
    SharedPreferences preferences;
    Thread drawThread;
    float[] fieldVector = new float[3];

    // *** measurement
    long lastCalibrationTime = 0L;
    /**
     * Total ms spent on hold since the last reset. The readout time subtracts it from the time
     * since startTime.
     */
    long calibrationElapsed = 0L;
    float maxField = -1.0f;                                       // the max field of the measurement period
    float minField = 100000.0f;
    float sumMagnitude = 0.0f;                                    // the sum of all field magnitudes
    float sumX = 0.0f;
    float sumMagnitude2 = 0.0f;                                   // the sum of all field magnitudes squared
    float sumCount = 0.0f;                                        // the number of measurements in the sum
    float minReading = 100000.0f;
    float maxReading = 0.0f;
    /**
     * Next slot of the 200-point graph ring. The newest point is at recordIndex - 1, wrapped.
     */
    int recordIndex = 0;
    /**
     * Number of points in the graph ring, 0 to 200.
     */
    int recordCount = 0;
    /**
     * Readings summed into windowSumX for the calibration point being measured.
     */
    int averageCounter = 0;
    float smoothedValue = 0.0f;
    /**
     * Sum of raw readings of the calibration axis over CAL Time. It serves whichever axis
     * calibrationAxis selects.
     */
    float windowSumX = 0.0f;
    float windowSumY = 0.0f;
    float windowSumZ = 0.0f;

    // *** audio
    float previousAmplitude = 0.0f;
    float previousFrequency = 0.0f;

    // *** screen and background
    float canvasWidth, canvasHeight;                              // pixel size of canvas
    float dialSize;                                               // used for sizing text
    /**
     * Left edge of the scaled background. Horizontal positions are fractions of backgroundWidth
     * added to it.
     */
    float backgroundLeft;
    float calSetX, calSetY;
    float plotScale;
    float valueTextWidth;

    // *** dial
    float headerHeight;                                           // height of the header containing the dial
    float dialY;                                                  // top of dial
    float dialWidth;                                              // width of dial
    float dialLeftX;                                              // left position of dial
    /**
     * Horizontal centre of the background. It equals centerX2, the dial centre, because dialLeftX
     * + dialWidth / 2 = backgroundLeft + 0.5 backgroundWidth.
     */
    float centerX;
    /**
     * Screen y of the dial centre and needle pivot, 0.4425 of the background height below its top.
     */
    float centerY;
    float dialOffsetY;
    float dialMidX;
    /**
     * Reused for the needle and the min and max markers: rotate about the pivot, then translate
     * into place. It is reset before each use.
     */
    Matrix dialMatrix;
    /**
     * Reused each frame to rotate the compass needle about its centre and move it over the compass
     * dial.
     */
    Matrix compassMatrix;
    float headingTextSize;
    float subHeadingTextSize;
    float valueTextY;
    float graphY;
    float darkGreenLabelSize;
    float darkGreenTextSizeScaled;
    float textRight;
    float textY;

    // *** panel and graph
    float statusTextSize;
    float graphLeftX, graphTopY, graphBottomY;

    // *** buttons, two rows of four
    float button1Left, button1Top;
    float button2Left, button2Top;
    float button3Left, button3Top;
    float button4Left, button4Top;
    float button5Left, button5Top;
    float button6Left, button6Top;
    float button7Left, button7Top;
    float button8Left, button8Top;

    // *** help and box panels
    float radius;
    Path labelPath;

    // *** compass
    float needleBitmapX, needleBitmapY;
    float compassPivotX, compassPivotX2, compassPivotY;
    float compassX;
    float compassNeedleHeight;
    float labelY;
    float valueY;
    float lightBlueTextSize;
    float paleBlueTextSize;

    // *** menus
    int menuItemHeight;
    float unitsMenuX, unitsMenuY;
    float timeConstMenuX, timeConstMenuY;
    float updateSpeedMenuX, updateSpeedMenuY, updateSpeedMenuWidth, updateSpeedMenuItemHeight, updateSpeedMenuTextX;
    float autoscaleMenuX, autoscaleMenuY, autoscaleMenuWidth, autoscaleMenuItemHeight, autoscaleMenuTextX;
    float speedMenuX, speedMenuY, speedMenuWidth, speedMenuItemHeight, speedMenuTextX;
    float calDelayMenuX, calDelayMenuY;
    float calTimeMenuX, calTimeMenuY;
    float dialScaleMenuX, dialScaleMenuY;

    // *** calibration panel
    float grayTextSize;
    float calColumnWidth;
    float rowY;
    float valueTextSize;
    Paint calLabelPaint;
    float bxTextX, byTextX, bzTextX;
    float calLeftX;
    float pointColumnLeft;
    float actualColumnLeft;
    float actualColumnRight;
    float calTopY;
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
        // A malformed URL leaves privacyUrl null, and the form is still built.
        try {  privacyUrl = new URL("https://www.developer.example/privacy_policy/pp68.html"); }
        catch (MalformedURLException e) {  }
        ConsentForm.Builder builder = new ConsentForm.Builder(MainActivity.this, privacyUrl);

        // Closing the form records 1 for PERSONALIZED and 2 for any other status, then loads ads
        // through refreshDisplay.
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

            // A form error sets status 0, and no ads are requested from here.
            @Override
            public void onConsentFormError(String errorDescription)
            {   consentStatus = 0;
            }

            // Shows the form once it has loaded, unless the activity is finishing. A
            // BadTokenException, thrown when the window is no longer valid, is only logged.
            @Override
            public void onConsentFormLoaded()
            {   if (!MainActivity.this.isFinishing())
                {   try { consentForm.show(); }
                    catch (WindowManager.BadTokenException e) {  e.printStackTrace(); }
                }
            }

            @Override
            public void onConsentFormOpened() {  }
        });
        builder.withPersonalizedAdsOption();
        consentForm = builder.build();

        // load runs asynchronously; onConsentFormLoaded shows the form when it is ready.
        consentForm.load();

        try { Thread.sleep(10); } catch (InterruptedException e) {  e.printStackTrace(); }
    }

    /**
     * Asks the consent library for the current status. Its callback sets consentInfoReady and maps
     * the status onto consentStatus. A failed request changes none of these fields, so
     * consentInfoReady stays false.
     */
    private void requestConsentUpdate()
    {   ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
        {   @Override
            public void onConsentInfoUpdated(ConsentStatus status)
            {   consentInfoReady = true;
                // When isRequestLocationInEeaOrUnknown() is false consent is not required, and an
                // UNKNOWN status is then treated as personalized (1) rather than 0.
                if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown())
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
		// Restarts the measurement: the clock, the hold time, the graph ring, the calibration
		// window sums and the statistics. Calibration, settings and the graph's partial sums are
		// left as they are.
		startTime = System.currentTimeMillis();
    	lastCalibrationTime = startTime;
    	calibrationElapsed = 0;

    	recordIndex = 0;
    	recordCount = 0;
    	averageCounter = 0;
    	smoothedValue = 0.0f;
    	windowSumX = windowSumY = windowSumZ = 0;

    	maxField = -1;				// ensures that at least the first field strength measured (whatever it is) will set the maxField
    	minField = 100000;
    	sumMagnitude = sumX = sumMagnitude2 = sumCount = 0;
    	sampleCount = 0;
	}

    // **************************************************************************************************************************
    // ****************************************************************************************************** Show ad banner *****

	private void addAdBanner()
	{
		// Nothing is built until initAds has set adsRequested.
		if (adsRequested && showAds)
		{
			// A RelativeLayout at full screen width and adHeight tall, placed adTopOffset below
			// the top, wraps a vertical LinearLayout that holds the AdView.
			adLayout = new RelativeLayout(this);
			int margin = (int)adTopOffset;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)canvasWidth,(int)adHeight);
			lp.leftMargin = 0;
			lp.topMargin = margin;

	    	 LinearLayout l = new LinearLayout(this);
	         l.setOrientation(LinearLayout.VERTICAL);

		    if (showAds)
		    {   AdView adView = new AdView(this);
		        adView.setAdSize(AdSize.BANNER);
		        // Both branches ask for non-personalized ads through the npa extra; they differ
		        // only in the ad unit id.
		        if (useTestAdUnit)
			        {   adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");

			            Bundle extras = new Bundle();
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

			adLayout.addView(l, lp);

	        // Set once the layout is built, so adRunnable and the info dialog can attach it while
	        // the ad itself may still be loading.
	        adLoaded = true;
		}
	}

    // **************************************************************************************************************************
    // **************************************************************************************************************** Audio ***

    private void playTone(float frequency)
    {
		// Called once per buffer from the audio thread. It glides the pitch toward the target,
		// ramps the amplitude and writes 1024 samples.
		targetFrequency = frequency;

		// if necessary, increase/decrease frequency logarithmically:
    	if (currentFrequency != frequency)
    	{	float log = (float)((Math.log10(targetFrequency) - Math.log10(currentFrequency)) * 0.05f);
        	if (Math.abs(log) < 0.005f) log = 0.005f*Math.signum(log);
        	if (currentFrequency < targetFrequency)
        	{	currentFrequency = (float)Math.pow(10.0f, Math.log10(currentFrequency) + log);
        		// Clamped so a step never passes the target.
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
        // Linear ramp from the previous buffer's amplitude to the current one across 1024 samples,
        // so level changes, the fade to silence included, have no sudden step.
        float slope = (amplitude - level) / 1024.0f;

        for (int i = 0; i < 1024; i++)                  // generate sound wave sample data
        {
            level += slope;
            // The phase advances in proportion to freq at each sample and carries over between
            // buffers.
            float wave = (float)Math.sin(phase += 0.00014247585f * freq);
            audioBuffer[i] = (short)(int)(wave * level);
        }

        audioTrack.write(audioBuffer, 0, 1024);

        // Wrapped into one sine period after each buffer to keep the float phase small.
        if (phase > 6.2831855f) phase = phase % 6.2831855f;

        previousAmplitude = currentAmplitude;
        previousFrequency = freq;
    }

    // **************************************************************************************************************************
    // ******************************************************************************************************** Request ads *****

    private void initAds()
    {
		// restrict the ad content rating
   		RequestConfiguration.Builder requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder();

   		// Ad content is limited to the G rating before any ad request is made.
   		requestConfigurationBuilder.setMaxAdContentRating("G");
    	MobileAds.setRequestConfiguration(requestConfigurationBuilder.build());

		// Marks ads as requested so addAdBanner will build. adRunnable runs 20 ms later on the UI
		// thread.
		adsRequested = true;
		uiHandler.postDelayed(adRunnable, 20);
	}

    // **************************************************************************************************************************
	// *********************************************************************************************************************** layout

    private void computeLayout()
    {	// ad banner strip at the top of the screen
		// Everything here derives from canvasWidth, canvasHeight and dialSize. It must run after
		// onCreate sets them, and before initPaints and loadBitmaps use the sizes.
		adTopOffset = 0.0f;
		// Banner height is a 320 × 50 banner scaled to full width, plus 2. Example: 1080 px wide
		// gives ceil(168.75) + 2 = 171.
		adHeight = (float)Math.ceil(canvasWidth / 320.0f * 50.0f) + 2.0f;

		// fit a 960 x 1600 background into the space below the ad, keeping its aspect ratio
		float topPosition = adHeight + 0.005f * canvasWidth;
		float estimatedHeight = canvasHeight - topPosition;
		float pixelHeight = estimatedHeight / 1600.0f;

		// Fits a 960 × 1600 design below the banner. Example 1080 × 2280: 2103.6 px of space gives
		// a height scale of 1.315, not below the width scale of 1.125, so the width fills and the
		// design is 1080 × 1800 at logoY 328.2. On 1200 × 1600 the height limits it: 842.4 wide,
		// left edge at 178.8.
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
		dialCenterX = (int)(dialWidth / 600.0f * 12.0f);
		needleWidth = dialCenterX * 2.0f;
		// dialOffsetY is chosen so that dialY + dialCenterY + dialOffsetY equals centerY to within
		// a pixel. Drawn with its top at dialY, the needle's pivot then lands on the dial centre.
		dialOffsetY = (int)(centerY - dialY - dialCenterY);
		needleHeight = dialCenterY + dialOffsetY;           // the needle pivots at its bottom end
		dialMatrix = new Matrix();
		compassMatrix = new Matrix();

        headingTextSize = headerHeight * 0.11f;
        subHeadingTextSize = 0.075f * headerHeight;
        centerX2 = dialWidth * 0.5f + dialLeftX;
        // The three readout lines sit at 0.76, 0.86 and 0.96 of the header below dialY. The help
        // area set further down covers this band, so a long press on the readout copies it.
        valueTextY = 0.76f * headerHeight + dialY;
		maxMinY = 0.86f * headerHeight + dialY;
        averageTextY = 0.96f * headerHeight + dialY;

        darkGreenLabelSize = 0.085f * headerHeight;                        // label sizes
		darkGreenTextSizeScaled = headerHeight * 0.11f;                    // value text size

		textRight = dialLeftX + dialWidth * 0.7f;
		textY = dialY + headerHeight * 0.6f;

		calTextY = calSetY * 0.18f;

		// panel below the dial
      	panelLeft = (int)(backgroundWidth * 0.16666667f + backgroundLeft);
    	// The lower panel spans the middle two thirds of the background width and runs from
    	// 0.52875 to 0.8625 of its height.
    	panelTop = (int)(0.52875f * backgroundHeight + logoY);
	    panelWidth = (int)(backgroundWidth * 0.6666667f);
	    panelHeight = (int)(0.33375f * backgroundHeight);

	    // 11 density-independent pixels, computed as densityDpi / 160 × 11. Example: 480 dpi gives
	    // 33 px.
	    statusTextSize = (int)(dialSize / 160.0f * 11.0f);

	    // The plot leaves three text sizes on the left for the value labels and two at the top for
	    // the Bx, By and Bz line.
	    graphLeftX = panelLeft + 3.0f * statusTextSize;
	    graphWidth = panelWidth - statusTextSize * 3.5f;
	    graphTopY = panelTop + statusTextSize * 2.0f;
	    graphHeight = panelHeight - statusTextSize * 4.0f;
	    graphBottomY = graphTopY + graphHeight;

	    // Each button is 0.1875 of the width and the columns start 0.1875 apart, so the four
	    // buttons of a row touch edge to edge.
	    buttonWidth = (int)(0.1875f * backgroundWidth);
	    buttonHeight = (int)(0.0625f * backgroundHeight);

	    // upper row
	    dataIconY = speakerY = clearButtonY = gaugeY = (int)(0.45f * backgroundHeight + logoY);

	    // lower row
	    calIconY = graphIconY = compassIconY = infoY = (int)(0.88125f * backgroundHeight + logoY);

	    // columns
	    gaugeX = infoX = (int)(0.125f * backgroundWidth + backgroundLeft);
	    // Upper row, left to right: settings, clear, speaker, hold. Lower row: info, compass,
	    // graph, calibration. Each pair assigned here shares a column.
	    clearButtonX = compassIconX = (int)(0.3125f * backgroundWidth + backgroundLeft);
	    speakerX = graphIconX = (int)(backgroundWidth * 0.5f + backgroundLeft);
	    dataIconX = calIconX = (int)(0.6875f * backgroundWidth + backgroundLeft);

	    // help panel
	    helpTop = (int)(0.3275f * backgroundHeight + logoY);
	    // The help area spans the readout lines under the dial. onTouch starts the one-second copy
	    // timer when a press lands there.
	    helpHeight = (int)(0.1125f * backgroundHeight);
	    helpLeft = (int)(backgroundWidth * 0.16666667f + backgroundLeft);
	    helpWidth = (int)(backgroundWidth * 0.6666667f);

	    // Box behind the dial scales. The radius puts the top of the scale circle at 0.11625 of
	    // the height below the background top, just inside the box, which starts at 0.11.
	    boxTop = (int)(backgroundHeight * 0.11f + logoY);
	    boxHeight = (int)(0.21125f * backgroundHeight);
	    boxLeft = (int)(backgroundLeft + 0.16666667f * backgroundWidth);
	    boxWidth = (int)(backgroundWidth * 0.6666667f);
		radius = (int)(centerY - (logoY + backgroundHeight * 0.11625f));

		// compass panel
		needleBitmapY = (int)(panelHeight * 0.08f + panelTop);
	    // The compass dial is a square twice compassPivotY on a side, 0.88 of the panel height.
	    // Its needle is one eighth as wide and pivots at its own centre, so rotating it about
	    // (compassPivotX, compassPivotY) turns it about the dial centre at compassX.
	    compassPivotY = (int)(0.44f * panelHeight);
	    compassDialHeight = compassPivotY * 2.0f;
	    compassDialWidth = compassDialHeight;
    	compassX = (int)(panelWidth * 0.5f + panelLeft);
	    needleBitmapX = compassX - compassPivotY;
	    compassPivotX = (int)compassDialHeight / 16.0f;
	    compassPivotX2 = compassPivotX * 2.0f;
	    compassNeedleHeight = compassDialHeight;

        labelY = panelHeight * 0.09f + panelTop;                              // orientation label y
        valueY = 0.22f * panelHeight + panelTop;								// orientation value y
		lightBlueTextSize = 0.065f * panelHeight;
        paleBlueTextSize = panelHeight * 0.1f;

		// menus, stacked upwards from the bottom of the panel
		menuItemHeight = (int)(panelHeight / 8.5f);
		// menuItemHeight is panelHeight / 8.5, so the eight main rows fit inside the panel with
		// half a row to spare. The list grows upward from the panel bottom at mainMenuY.
		mainMenuArrowOffset = menuItemHeight * 0.5f;
		mainMenuWidth = menuItemHeight * 4.6f;
		mainMenuX = panelLeft + menuItemHeight * 0.2f;
		mainMenuTextX = mainMenuX + mainMenuArrowOffset;
		mainMenuY = panelTop + panelHeight;

		unitsMenuX = mainMenuX + mainMenuWidth + menuItemHeight * 0.15f;
		// Each submenu's top lines up with its row in the main list. Row r starts 8 - r rows above
		// the bottom, so Units starts 8 rows up.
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
		// CAL Delay, CAL Time and Dial Scale are raised above their rows so their lists end at the
		// panel bottom: four rows from 4 up, and five rows from 5 up. CAL Delay and CAL Time share
		// the same rectangle.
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
		// Calibration table: its rows are offsets from rowY in units of calTextSize, which is 0.6
		// of the panel height.
		calTextX = (int)(panelLeft + 0.05f * panelWidth);
		calColumnWidth = (int)(0.9f * panelWidth);
		rowY = (int)(panelTop + 0.35f * panelHeight);
		calTextSize = (int)(0.6f * panelHeight);
		valueTextSize = (int)(0.06f * panelHeight);

		// field line buttons (set, clear, cancel, Bx, By, Bz)
		calibrationPanelLeft = (int)(panelLeft + 0.05f * panelWidth);
		// Set CAL, Clear CAL and Cancel sit in one row at 0.83 of the panel height, in three
		// 0.27-wide columns starting at 0.05, 0.365 and 0.68. The Bx, By and Bz selectors use the
		// same columns at 0.20.
		calibrationPanelWidth = (int)(0.27f * panelWidth);
		calibrationPanelTop = (int)(panelTop + 0.83f * panelHeight);
		calibrationPanelHeight = (int)(0.12f * panelHeight);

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
  		// This paint is needed now because the centred label positions below depend on measureText
  		// at the final text size. initPaints builds an identical one later.
  		calLabelPaint.setColor(Color.argb(255, 255, 222, 80));
    	calLabelPaint.setTextSize(valueTextSize);
    	calLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		labelPath = new Path();
    	// Each label is centred in its button: the button centre minus half the text width.
    	setCalTextX = calibrationPanelLeft + 0.5f * calibrationPanelWidth - 0.5f * calLabelPaint.measureText("Set CAL");
    	clearCalTextX = clearButtonLeft + 0.5f * clearButtonWidth - 0.5f * calLabelPaint.measureText("Clear CAL");
    	cancelTextX = cancelLeft + 0.5f * cancelWidth - 0.5f * calLabelPaint.measureText("Cancel");

    	bxTextX = axisXButtonLeft + 0.5f * axisXButtonWidth - 0.5f * calLabelPaint.measureText("Bx");
    	byTextX = axisYButtonLeft + 0.5f * axisYButtonWidth - 0.5f * calLabelPaint.measureText("By");
    	bzTextX = axisZButtonLeft + 0.5f * axisZButtonWidth - 0.5f * calLabelPaint.measureText("Bz");

		// numerical text values
		calLeftX = calTextX;
		// Table columns: labels from calLeftX, Measured from pointColumnLeft, and Actual from
		// actualColumnLeft to actualColumnRight.
		pointColumnLeft = (int)(panelLeft + 0.35f * panelWidth);
		actualColumnLeft = (int)(panelLeft + 0.65f * panelWidth);
		actualColumnRight = calLeftX + calColumnWidth;

		calTopY = rowY;
		// Row lines sit at 0.19, 0.46 and 0.73 of calTextSize below rowY, so rows 1 and 2 are each
		// 0.27 of it tall.
		calRow1Y = (int)(rowY + (calTextSize * 0.19f));
		calRow2Y = (int)(rowY + (calTextSize * 0.46f));
		calBottomY = calRow3Y = (int)(rowY + (calTextSize * 0.73f));
		lightLabelSize = calTextSize * 0.11f;
		labelSizeB = calTextSize * 0.08f;
		labelSizeA = calTextSize * 0.10f;
		paleGreenTextSize = calTextSize * 0.10f;
		labelSizeC = calTextSize * 0.09f;
		redTextSize = calTextSize * 0.10f;
		blueTextSize = calTextSize * 0.10f;
   }

   
  //layout variables for the activity (Dimensions, etc)


  float tealTextSize;
  float redTextSize;
  float blueTextSize;
  float paleGreenTextSize;


  float mainMenuArrowOffset;

  float labelSizeA;
  float labelSizeB;
  float labelSizeC;

  float lightLabelSize;
   
  //color paint objects for drawing
  Paint cyanStrokePaint, graphMeasurePaint;
  Paint needlePaintA;
  Paint greenLineStrokePaint, blueLineStrokePaint;
  Paint tealStrokePaint,tealTextPaint,blueStatusTextPaint;
  Paint silverTextPaint;
  Paint calButtonPaint, calDisabledPaint, oliveFillPaint, blueValueTextPaint;
  Paint grayAlphaStrokeThickPaint, axisStrokePaint;
  Paint tableShadowPaint;
  Paint grayTextPaintA, beigeTextPaintA, grayTextPaintB, beigeTextPaintB, lightTextPaint, grayTextPaintC, tapTextPaint;
  Paint blueTextPaint;

  /**
   * Both initialized and isResumed start as FALSE. The draw loop shows the loading ring until
   * startWorker sets initialized, and onTouch ignores touches until onResume sets isResumed.
   */
  Boolean initialized = isResumed = Boolean.FALSE;
   
  /**
   * Steps startWorker has begun. The loading ring reads it.
   */
  int loadingStep = 0;

  int historyLength = 25;

  /**
   * Content of the lower panel: 0 compass, 1 graph, 2 calibration table. savePreferences stores 2
   * as 0.
   */
  int digDisplayMode = 0;

  /**
   * One slot per axis, 0 to 2.
   */
  float[] calCoeffs = new float[3];

  int unitsIndex=0;
  int timeConstIndex=1;
  int graphUpdateIndex = 1;
  int calTimeIndex = 0;
  int accuracy = 0;
  int dialIndex = 1;

  /**
   * Builds every paint from sizes computeLayout set, so it must run after it; startWorker keeps
   * that order.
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
    arcPaint.setColor(Color.argb(255, 50, 50, 50));
    // Stroke widths scale with density in units of densityDpi / 160, rounded up. Example: 480 dpi
    // gives ceil(9) = 9 px for these dial strokes.
    arcPaint.setStrokeWidth((int)Math.ceil(dialSize*3/160f));

    blackStrokeThickPaint = new Paint();
    blackStrokeThickPaint.setColor(Color.argb(255, 0, 0, 0));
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
    darkGreenCompressedLabelPaint.setTextSize((int)darkGreenLabelSize*0.9f);
    darkGreenCompressedLabelPaint.setTextScaleX(0.8f);

    darkGreenSmallTextPaint = new Paint();
    darkGreenSmallTextPaint.setColor(Color.argb(255, 0, 20, 0));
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


    // The min and max markers reuse the needle bitmap through this paint. Its colours are rotated
    // 90 degrees about the green axis and drawn at alpha 100, so the markers appear as faint,
    // recoloured copies of the needle.
    ColorMatrix cm = new ColorMatrix();
    cm.reset();
    cm.setRotate(1, 90f);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

    alphaFilterPaint = new Paint();
    alphaFilterPaint.setColorFilter(filter);
    alphaFilterPaint.setAlpha(100);

    darkGreenTextPaint = new Paint();
    darkGreenTextPaint.setColor(Color.argb(255,0,20,0));
    darkGreenTextPaint.setTextSize((int)darkGreenTextSizeScaled);

    lightShadowTextPaint = new Paint();
    lightShadowTextPaint.setColor(Color.argb(255,222, 222, 222));
    lightShadowTextPaint.setShadowLayer(2, 2, 2, Color.rgb(30,30,30));
    // Menu text uses half a menu row as its size, the same value as mainMenuArrowOffset.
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

    // Rebuilt with the same colour, size and style as in computeLayout.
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

    tableShadowPaint = new Paint();
    tableShadowPaint.setColor(Color.argb(150, 100, 100, 100));
    tableShadowPaint.setStrokeWidth(3);
    tableShadowPaint.setStyle(Paint.Style.STROKE);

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

  /**
   * Writes the in-memory default for any missing key, then reads every key back, so a first run
   * stores and keeps the field defaults. onCreate calls this before applySettings.
   */
  private void loadPreferences() {
    prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    if(!prefs.contains("OL_Units_SelectedOption")) {editor.putInt("OL_Units_SelectedOption", unitsOption);}
         
    if(!prefs.contains("OL_TimeConst_SelectedOption")) {editor.putInt("OL_TimeConst_SelectedOption", timeConstOption);}

    if(!prefs.contains("OL_Interval_SelectedOption")) {editor.putInt("OL_Interval_SelectedOption", intervalOption);}
    if(!prefs.contains("OL_GraphYAxis_SelectedOption")) {editor.putInt("OL_GraphYAxis_SelectedOption", graphYAxisOption);}
    if(!prefs.contains("OL_GraphUpdate_SelectedOption")) {editor.putInt("OL_GraphUpdate_SelectedOption", graphUpdateOption);}
    if(!prefs.contains("OL_CALTime_SelectedOption")) {editor.putInt("OL_CALTime_SelectedOption", calTimeOption);}
    if(!prefs.contains("OL_CALDelay_SelectedOption")) {editor.putInt("OL_CALDelay_SelectedOption", calDelayOption);}
    if(!prefs.contains("OL_Dial_SelectedOption")) {editor.putInt("OL_Dial_SelectedOption", dialScaleOption);}

    // Per axis the scale defaults to 1 and the offset to 0, which leave the reading unchanged.
    if(!prefs.contains("CAL_Xcoeff0")) {editor.putFloat("CAL_Xcoeff0", calibrationScale[0]);}
    if(!prefs.contains("CAL_coeff0")) {editor.putFloat("CAL_coeff0", calCoeffs[0]);}
    if(!prefs.contains("CAL_Xcoeff1")) {editor.putFloat("CAL_Xcoeff1", calibrationScale[1]);}
    if(!prefs.contains("CAL_coeff1")) {editor.putFloat("CAL_coeff1", calCoeffs[1]);}
    if(!prefs.contains("CAL_Xcoeff2")) {editor.putFloat("CAL_Xcoeff2", calibrationScale[2]);}
    if(!prefs.contains("CAL_coeff2")) {editor.putFloat("CAL_coeff2", calCoeffs[2]);}

    if(!prefs.contains("DigDisplayMode")) {editor.putInt("DigDisplayMode", digDisplayMode);}
    if(!prefs.contains("RunCount")) {editor.putLong("RunCount", runCount);}

    // commit writes synchronously, before the reads below.
    editor.commit();

    unitsOption = prefs.getInt("OL_Units_SelectedOption", unitsOption);
    timeConstOption = prefs.getInt("OL_TimeConst_SelectedOption",timeConstOption);

    intervalOption = prefs.getInt("OL_Interval_SelectedOption", intervalOption);
    graphYAxisOption = prefs.getInt("OL_GraphYAxis_SelectedOption", graphYAxisOption);
    graphUpdateOption = prefs.getInt("OL_GraphUpdate_SelectedOption",graphUpdateOption);

    calTimeOption = prefs.getInt("OL_CALTime_SelectedOption", calTimeOption);

    calDelayOption = prefs.getInt("OL_CALDelay_SelectedOption", calDelayOption);
    dialScaleOption = prefs.getInt("OL_Dial_SelectedOption",dialScaleOption);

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
            // loadingStep is bumped before each step, so 1 means layout, 2 means paints and 3 means
            // bitmaps. It is never reset here, so a second call keeps counting past 3.
            loadingStep++;
            computeLayout();
            loadingStep++;
            initPaints();
            loadingStep++;
            loadBitmaps();
            // Set last, once the bitmaps exist, because the draw loop starts using layout, paints
            // and bitmaps as soon as it sees it.
            initialized = true;
        }
    });
    renderThread.start();
  }
/*
 * This file holds part of the MainActivity class. It covers touch handling for the
 * gauge panel, the calibration points and dialogs, and the button hit tests.
 * Members declared in other parts and used here:
 *   Runnable copyRunnable
 *   private void handleMenuTouch(float x, float y, int mode)
 *   private void resetState()
 *   private void startAudioThread()
 *   private boolean applyCalibration()
 *   public void showInfoDialog()
 */


    boolean buttonLatched = false;
    Boolean isResumed;
    boolean helpPending = false;
    float lastValue = -1;
    /**
     * Mean magnitude since the last reset, in Gauss.
     */
    float averageField = 0;
    /**
     * 0 shows Gauss. 1 shows µT, with values multiplied by 100, and takes Tesla in the calibration
     * dialogs.
     */
    int microTeslaMode = 0;
    /**
     * Pointer index each gesture finger had at its down event, reused to read that finger's
     * position on later events.
     */
    int pointerIndex[] = new int[20];
    boolean pointerDown[] = new boolean[20];
    /**
     * 1 for the first gesture finger and 2 for the second; it decides whether the finger's y goes
     * to value1 or value2.
     */
    int pointerRow[] = new int[20];
    // digDisplayMode 2 is the calibration screen
    float calibrationScale[] = {1.0F, 1.0F, 1.0F};
    /**
     * Graph y range in Gauss. It starts inverted, 100000 over 0, and autoscale or the clamps in
     * the draw loop make it a usable range before the graph is drawn.
     */
    float defaultMinimum = 100000.0F;
    float defaultMaximum = 0.0F;
    /**
     * Axis the calibration table shows and measures: 0 for X, 1 for Y, 2 for Z.
     */
    int calibrationAxis = 0;
    /**
     * Per axis, how many points have been measured. An Actual cell opens only after its point has
     * been measured.
     */
    int actualCount[] = new int[3];
    /**
     * Calibration row being measured: 1 for point 1, 2 for point 2.
     */
    int calibrationStep = 0;
    /**
     * True while a calibration point is waiting out CAL Delay or averaging over CAL Time.
     */
    boolean calibrating2 = false;
    /**
     * False during the delay, and true once averaging has begun.
     */
    boolean calibrationStarted = false;
    /**
     * Averaged raw readings per axis for points 1 and 2, in Gauss.
     */
    float measured1[] = new float[3];
    float measured2[] = new float[3];
    /**
     * Entered true values per axis, stored in Gauss even when typed in Tesla.
     */
    float actual1[] = new float[3];
    float actual2[] = new float[3];
    /**
     * Panel mode to return to when the calibration screen closes.
     */
    int previousMode = 0;
    /**
     * Holds the pending copyRunnable for the long press on the readout.
     */
    final Handler delayHandler = new Handler();

    Paint paint;
    Bitmap bitmap;
    Thread thread;
    float gaugeScale;
    float gaugeOffset;
    float labelTextSize;
    float screenDensity;

    float buttonWidth;
    float buttonHeight;
    float button1left;
    float button2left;
    float button3left;
    float button4left;
    float buttonZleft;
    float buttonZTop;
    float button6left;
    float button7left;
    float button8left;

    float analogFrameLeft;
    float analogFrameTop;
    float analogFrameWidth;
    float analogFrameHeight;
    /**
     * Current y of gesture fingers 1 and 2. startValue1 and startValue2 hold their y at
     * touch-down.
     */
    float value1;
    float value2;
    float startValue1;
    float startValue2;
    float savedValue1;
    float savedValue2;

    /**
     * Long-press area over the readout lines, set in computeLayout.
     */
    float helpLeft;
    float helpTop;
    float helpWidth;
    float helpHeight;

    boolean buttonXPending;
    /**
     * Info button highlight, shown for 2000 ms after a press.
     */
    boolean buttonZPending;
    long buttonXPressTime;
    /**
     * Set by the audio thread when it has paused the track.
     */
    long holdPressTime;
    long buttonZPressTime;
    boolean axisXPending;
    long axisXPressTime;
    /**
     * Each axis selector flashes for 250 ms after it is tapped.
     */
    boolean axisXSelectPending;
    boolean axisYSelectPending;
    boolean axisZSelectPending;
    long axisXSelectTime;
    long axisYSelectTime;
    long axisZSelectTime;

    /**
     * Set CAL button rectangle.
     */
    float calibrationPanelLeft;
    float calibrationPanelTop;
    float calibrationPanelWidth;
    float calibrationPanelHeight;
    float axisXButtonLeft;
    float axisXButtonTop;
    float axisXButtonWidth;
    float axisXButtonHeight;
    float axisYButtonLeft;
    float axisYButtonTop;
    float axisYButtonWidth;
    float axisYButtonHeight;
    float axisZButtonLeft;
    float axisZButtonTop;
    float axisZButtonWidth;
    float axisZButtonHeight;

    /**
     * Cancel button rectangle on the calibration screen.
     */
    float cancelLeft;
    float cancelTop;
    float cancelWidth;
    float cancelHeight;
    boolean cancelPressed;
    long cancelTouchTime;
    /**
     * When the current calibration point was tapped; the delay is measured from it.
     */
    long delayStartTime;
    boolean clearCalPressed;
    long clearCalTouchTime;
    /**
     * Row lines of the calibration table. Point 1 lies between rows 1 and 2, point 2 between rows
     * 2 and 3.
     */
    float calRow1Y;
    float calRow2Y;
    float calRow3Y;
    float calRow4Y;

    /**
     * Routes every touch on the gauge view: graph pan and pinch tracking, the settings menu, the
     * calibration table and the eight buttons. It acts only after onResume, and it always returns
     * true so the view keeps receiving the rest of each gesture.
     */
    @Override
public boolean onTouch(View v, MotionEvent event) {
    if (isResumed) {
        float gestureX;
        float gestureY;
        float gestureX2;
        float gestureY2;
        int gestureTouchCount = event.getPointerCount();
        int gestureAction = event.getActionMasked();
        int gestureIndex = event.getActionIndex();
        int gestureId = event.getPointerId(gestureIndex);
        // Pointer slots are capped at 20 to fit the tracking arrays.
        int i = gestureTouchCount > 20 ? 20 : gestureTouchCount;
        // Follows every finger of the pan or pinch gesture through the pointer index saved at
        // touch-down. A finger leaving the panel ends the gesture for all fingers; otherwise its y
        // updates value1 or value2 for the draw loop.
        for (int j = 0; j < i; j++) {
            if (pointerActive[j]) {
                gestureX2 = event.getX(pointerIndex[j]);
                gestureY2 = event.getY(pointerIndex[j]);
                if (pointerDown[j]) {
                    if (gestureY2 <= panelTop || gestureY2 >= panelTop + panelHeight || gestureX2 <= panelLeft || gestureX2 >= panelLeft + panelWidth) {
                        pointerActive[j] = false;
                        pointerCount = 0;
                        for (int i2 = 0; i2 < 20; i2++) {
                            if (pointerActive[i2] && pointerDown[i2]) {
                                pointerActive[i2] = false;
                            }
                        }
                    } else {
                        if (pointerRow[j] == 1) {
                            value1 = gestureY2;
                        } else {
                            value2 = gestureY2;
                        }
                    }
                }
            }
        }
        switch (gestureAction) {
            // A cancelled gesture also stops the copy timer and, when the finger belonged to the
            // pan or pinch, ends it for every finger.
            case MotionEvent.ACTION_CANCEL /*3*/:
                if (helpPending) {
                    helpPending = false;
                    delayHandler.removeCallbacks(copyRunnable);
                }
                if (pointerActive[gestureId]) {
                    if (pointerDown[gestureId]) {
                        pointerCount = 0;
                        for (int i4 = 0; i4 < 20; i4++) {
                            if (pointerActive[i4] && pointerDown[i4]) {
                                pointerActive[i4] = false;
                            }
                        }
                    }
                    pointerActive[gestureId] = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE /*2*/:
                // With the panel open and no point capture running, a move inside the frame goes
                // to handleMenuTouch in mode 1. ACTION_DOWN sends mode 0 instead.
                gestureX2 = event.getX(gestureIndex);
                gestureY2 = event.getY(gestureIndex);
                if (gestureX2 > panelLeft && gestureX2 < panelLeft + panelWidth && gestureY2 > panelTop && gestureY2 < panelTop + panelHeight && menuOpen && !calibrating2) {
                    handleMenuTouch(gestureX2, gestureY2, 1);
                }
                if (helpPending) {
                    helpPending = false;
                    delayHandler.removeCallbacks(copyRunnable);
                    break;
                }
                break;
            case MotionEvent.ACTION_DOWN /*0*/:
                gestureX = event.getX(gestureIndex);
                gestureY = event.getY(gestureIndex);
                // The slot is cleared first, so only a touch that passes the test below joins a
                // gesture.
                pointerActive[gestureId] = false;
                pointerDown[gestureId] = false;
                pointerIndex[gestureId] = gestureIndex;
                // A gesture starts only when not calibrating, menuSlide is exactly 0, and the
                // touch is strictly inside the analog frame. Points on the frame border are
                // excluded.
                if (!(calibrating || menuSlide != 0 || gestureY <= panelTop || gestureY >= panelTop + panelHeight || gestureX <= panelLeft || gestureX >= panelLeft + panelWidth)) {
                    pointerActive[gestureId] = true;
                    pointerDown[gestureId] = true;
                    pointerCount = 1;
                    pointerRow[gestureId] = 1;
                    startValue1 = gestureY;
                    value1 = gestureY;
                    // The graph range at touch-down. Pan and pinch in the draw loop are computed
                    // from it instead of from the moving range, so the result does not drift while
                    // the finger moves.
                    savedMinimum = defaultMinimum;
                    savedMaximum = defaultMaximum;
                }
                // calibration screen: apply, clear, cancel, axis selection and point rows
                if (calibrating && gestureY > panelTop && gestureY < panelTop + panelHeight && gestureX > panelLeft && gestureX < panelLeft + panelWidth) {
                    // Set CAL works only once at least one axis has an entered actual value. It
                    // closes the calibration screen before applying, so when applyCalibration
                    // returns false the screen still closes, with no toast and no change.
                    if (gestureY > calibrationPanelTop && gestureY < calibrationPanelTop + calibrationPanelHeight && gestureX > calibrationPanelLeft && gestureX < calibrationPanelLeft + calibrationPanelWidth
                            && (axisState[0] > 0 || axisState[1] > 0 || axisState[2] > 0)) {
                        setCalPressTime = System.currentTimeMillis();
                        setCalPressed = true;
                        calibrating2 = false;
                        digDisplayMode = previousMode;
                        calibrating = false;
                        if (applyCalibration()) {
                            String str5 = "";
                            // The toast has one line per axis, taken from axisState: unaltered,
                            // one point or two points.
                            if (axisState[0] == 0) {
                                str5 = new StringBuilder(String.valueOf("")).append("X Calibration Unaltered").toString();
                            }
                            if (axisState[0] == 1) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("X Calibration set with 1 calibration point").toString();
                            }
                            if (axisState[0] == 2) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("X Calibration set with 2 calibration points").toString();
                            }
                            if (axisState[1] == 0) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("\nY Calibration Unaltered").toString();
                            }
                            if (axisState[1] == 1) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("\nY Calibration set with 1 calibration point").toString();
                            }
                            if (axisState[1] == 2) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("\nY Calibration set with 2 calibration points").toString();
                            }
                            if (axisState[2] == 0) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("\nZ Calibration Unaltered").toString();
                            }
                            if (axisState[2] == 1) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("\nZ Calibration set with 1 calibration point").toString();
                            }
                            if (axisState[2] == 2) {
                                str5 = new StringBuilder(String.valueOf(str5)).append("\nZ Calibration set with 2 calibration points").toString();
                            }
                            Toast.makeText(this, str5, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Clear CAL resets every axis to scale 1 and offset 0 at once. The change
                    // reaches preferences at the next savePreferences in onPause.
                    if (gestureY > clearButtonTop && gestureY < clearButtonTop + clearButtonHeight && gestureX > clearButtonLeft && gestureX < clearButtonLeft + clearButtonWidth) {
                        clearCalTouchTime = System.currentTimeMillis();
                        clearCalPressed = true;
                        calibrating2 = false;
                        for (i = 0; i < 3; i++) {
                            calibrationScale[i] = 1.0F;
                            calCoeffs[i] = 0.0F;
                        }
                        digDisplayMode = previousMode;
                        calibrating = false;
                        Toast.makeText(this, "Calibration Cleared", Toast.LENGTH_SHORT).show();
                    }
                    if (gestureY > cancelTop && gestureY < cancelTop + cancelHeight && gestureX > cancelLeft && gestureX < cancelLeft + cancelWidth) {
                        calibrating2 = false;
                        cancelTouchTime = System.currentTimeMillis();
                        cancelPressed = true;
                        digDisplayMode = previousMode;
                        calibrating = false;
                    }
                    // Axis selection is locked while a point is being measured, so each
                    // measurement belongs to the axis it started on.
                    if (gestureY > axisXButtonTop && gestureY < axisXButtonTop + axisXButtonHeight && gestureX > axisXButtonLeft && gestureX < axisXButtonLeft + axisXButtonWidth && !calibrating2) {
                        calibrationAxis = 0;
                        calibrating2 = false;
                        axisXSelectTime = System.currentTimeMillis();
                        axisXSelectPending = true;
                    }
                    if (gestureY > axisYButtonTop && gestureY < axisYButtonTop + axisYButtonHeight && gestureX > axisYButtonLeft && gestureX < axisYButtonLeft + axisYButtonWidth && !calibrating2) {
                        calibrationAxis = 1;
                        calibrating2 = false;
                        axisYSelectTime = System.currentTimeMillis();
                        axisYSelectPending = true;
                    }
                    if (gestureY > axisZButtonTop && gestureY < axisZButtonTop + axisZButtonHeight && gestureX > axisZButtonLeft && gestureX < axisZButtonLeft + axisZButtonWidth && !calibrating2) {
                        calibrationAxis = 2;
                        calibrating2 = false;
                        axisZSelectTime = System.currentTimeMillis();
                        axisZSelectPending = true;
                    }
                    // A tap on a Measured cell starts a point; updateReadings then runs the delay
                    // and the averaging.
                    if (!calibrating2) {
                        // Point 1 can always be measured. Point 2 needs axisState above 0, that
                        // is, an entered point 1.
                        if (gestureY > calRow1Y && gestureY < calRow2Y && gestureX > pointColumnLeft && gestureX < actualColumnLeft) {
                            delayStartTime = System.currentTimeMillis();
                            calibrationStep = 1;
                            calibrationStarted = false;
                            calibrating2 = true;
                        }
                        if (axisState[calibrationAxis] > 0 && gestureY > calRow2Y && gestureY < calRow3Y && gestureX > pointColumnLeft && gestureX < actualColumnLeft) {
                            delayStartTime = System.currentTimeMillis();
                            calibrationStep = 2;
                            calibrationStarted = false;
                            calibrating2 = true;
                        }
                        if (!(axisState[calibrationAxis] <= 1 || gestureY <= calRow3Y || gestureY >= calRow4Y || gestureX <= pointColumnLeft || gestureX >= actualColumnLeft)) {
                            delayStartTime = System.currentTimeMillis();
                            calibrationStep = 3;
                            calibrationStarted = false;
                            calibrating2 = true;
                        }
                        // Point 1's Actual cell opens once point 1 has been measured. The dialog
                        // shows the measured value and asks for the true one.
                        if (actualCount[calibrationAxis] > 0 && gestureY > calRow1Y && gestureY < calRow2Y && gestureX > actualColumnLeft && gestureX < actualColumnRight) {
                            View toBeInflated = LayoutInflater.from(this).inflate(R.layout.cal_actual1, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setView(toBeInflated);
                            final EditText nm = (EditText) toBeInflated.findViewById(R.id.editTextActual1);
                            ((TextView) toBeInflated.findViewById(R.id.textView1)).setText((microTeslaMode == 0 ? "Point 1 measured value = " + String.valueOf(((float) Math.round(measured1[calibrationAxis] * 100.0f)) / 100.0f) + " Gauss" : "Point 1 measured value = " + String.valueOf(((float) Math.round((measured1[calibrationAxis] * 1.0E-4f) * 1000000.0f)) / 1000000.0f) + "Tesla") + "\nEnter what it should have been:");
                            // The field starts with the stored actual value, which is in Gauss
                            // whatever the unit mode.
                            nm.setText(String.valueOf(actual1[calibrationAxis]));
                            builder.setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // On OK, text that does not parse shows a toast and changes
                                    // nothing.
                                    float fieldStrength = actual1[calibrationAxis];
                                    boolean aGood = false;
                                    try {
                                        fieldStrength = Float.valueOf(nm.getText().toString()).floatValue();
                                        aGood = true;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert to a number!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    if (!aGood) {
                                        return;
                                    }
                                    // Gauss input must lie within ±30000. Tesla input must lie
                                    // within ±3, the same span, and is multiplied by 10000 to get
                                    // Gauss. Example: 0.005 T is stored as 50 G.
                                    if (microTeslaMode == 0) {
                                        if (fieldStrength < -30000.0f || fieldStrength > 30000.0f) {
                                            toast = Toast.makeText(MainActivity.this, "Must be between -30000 and 30000 Gauss!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            return;
                                        }
                                        actual1[calibrationAxis] = fieldStrength;
                                        // An entered point 1 raises axisState to 1, which enables
                                        // Set CAL and the Measure cell of point 2.
                                        if (axisState[calibrationAxis] < 1) {
                                            axisState[calibrationAxis] = 1;
                                        }
                                    } else if (fieldStrength < -3.0f || fieldStrength > 3.0f) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between -3 and 3 Tesla!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        actual1[calibrationAxis] = fieldStrength * 10000.0f;
                                        if (axisState[calibrationAxis] < 1) {
                                            axisState[calibrationAxis] = 1;
                                        }
                                    }
                                }
                            });
                            builder.create().show();
                        }
                        // The point 2 entry needs two measurements on the axis. It shows measured2,
                        // not measured1, as the measured value.
                        if (actualCount[calibrationAxis] > 1 && gestureY > calRow2Y && gestureY < calRow3Y && gestureX > actualColumnLeft && gestureX < actualColumnRight) {
                            View toBeInflated2 = LayoutInflater.from(this).inflate(R.layout.cal_actual1, null);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                            builder2.setView(toBeInflated2);
                            final EditText nm2 = (EditText) toBeInflated2.findViewById(R.id.editTextActual1);
                            ((TextView) toBeInflated2.findViewById(R.id.textView1)).setText((microTeslaMode == 0 ? "Point 2 measured value = " + String.valueOf(((float) Math.round(measured2[calibrationAxis] * 100.0f)) / 100.0f) + " Gauss" : "Point 2 measured value = " + String.valueOf(((float) Math.round((measured2[calibrationAxis] * 1.0E-4f) * 1000000.0f)) / 1000000.0f) + "Tesla") + "\nEnter what it should have been:");
                            nm2.setText(String.valueOf(actual2[calibrationAxis]));
                            builder2.setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    float fieldStrength = actual2[calibrationAxis];
                                    boolean aGood = false;
                                    try {
                                        fieldStrength = Float.valueOf(nm2.getText().toString()).floatValue();
                                        aGood = true;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert to a number!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    if (!aGood) {
                                        return;
                                    }
                                    if (microTeslaMode == 0) {
                                        if (fieldStrength < -30000.0f || fieldStrength > 30000.0f) {
                                            toast = Toast.makeText(MainActivity.this, "Must be between -30000 and 30000 Gauss!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            return;
                                        }
                                        actual2[calibrationAxis] = fieldStrength;
                                        // An entered point 2 raises axisState to 2, which makes
                                        // applyCalibration fit both scale and offset.
                                        if (axisState[calibrationAxis] < 2) {
                                            axisState[calibrationAxis] = 2;
                                        }
                                    } else if (fieldStrength < -3.0f || fieldStrength > 3.0f) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between -3 and 3 Tesla!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        actual2[calibrationAxis] = fieldStrength * 10000.0f;
                                        if (axisState[calibrationAxis] < 2) {
                                            axisState[calibrationAxis] = 2;
                                        }
                                    }
                                }
                            });
                            builder2.create().show();
                        }
                    }
                }
                // holding the help area runs copyRunnable after a second
                if (gestureY >= helpTop && gestureY < helpTop + helpHeight && gestureX >= helpLeft && gestureX < helpLeft + helpWidth) {
                    helpPending = true;
                    delayHandler.postDelayed(copyRunnable, 1000);
                }
                // Button 1 toggles the panel and also leaves the calibration screen. Opening the
                // panel resets selectedMenu to -1.
                if (gestureX > gaugeX && gestureX < gaugeX + buttonWidth && gestureY > gaugeY && gestureY < gaugeY + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    if (digDisplayMode == 2) {
                        digDisplayMode = previousMode;
                        calibrating2 = false;
                        calibrating = false;
                    }
                    if (menuOpen) {
                        menuOpen = false;
                    } else {
                        selectedMenu = -1;
                        menuOpen = true;
                    }
                } else if (gestureX <= panelLeft || gestureX >= panelLeft + panelWidth || gestureY <= panelTop || gestureY >= panelTop + panelHeight) {
                    menuOpen = false;
                } else {
                    if (menuOpen && !calibrating2) {
                        handleMenuTouch(gestureX, gestureY, 0);
                    }
                }
                // Clear restarts the measurement through resetState, unless a calibration point is
                // being measured.
                if (!(gestureX <= clearButtonX || gestureX >= clearButtonX + buttonWidth || gestureY <= clearButtonY || gestureY >= clearButtonY + buttonHeight || (calibrating && calibrating2))) {
                    buttonXPressTime = System.currentTimeMillis();
                    clearCalPressed2 = true;
                    resetState();
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                }
                // The speaker toggles the tone. While the audio thread runs, presses within 350 ms
                // of its last fade are ignored; the first press starts the thread.
                if (gestureX > speakerX && gestureX < speakerX + buttonWidth && gestureY > speakerY && gestureY < speakerY + buttonHeight) {
                    if (!audioRunning || System.currentTimeMillis() - holdPressTime > 350) {
                        audioPlaying = !audioPlaying;
                        if (!audioRunning) {
                            audioRunning = true;
                            startAudioThread();
                        }
                        if (!audioPlaying) {
                            // Switching off asks the audio thread to fade out and pause instead of
                            // stopping the thread.
                            audioPauseRequested = true;
                        }
                    }
                }
                // Hold is unavailable on the calibration screen. Leaving hold adds the held time
                // to calibrationElapsed. Example: a hold from 10 s to 25 s adds 15000 ms, so the
                // shown time resumes at 10 s.
                if (gestureX > dataIconX && gestureX < dataIconX + buttonWidth && gestureY > dataIconY && gestureY < dataIconY + buttonHeight && !calibrating) {
                    holdActive = !holdActive;
                    if (holdActive) {
                        lastCalibrationTime = System.currentTimeMillis();
                    } else {
                        calibrationElapsed = (calibrationElapsed + System.currentTimeMillis()) - lastCalibrationTime;
                    }
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                }
                if (gestureX > infoX && gestureX < infoX + buttonWidth && gestureY > infoY && gestureY < infoY + buttonHeight && !buttonLatched) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    buttonZPressTime = System.currentTimeMillis();
                    buttonZPending = true;
                    // The banner is detached while the info dialog is shown; the dialog's dismiss
                    // listener attaches it again.
                    if (adLoaded && adAttached) {
                        adContainer.removeView(adLayout);
                        adAttached = false;
                    }
                    showInfoDialog();
                }
                // The compass and graph buttons switch the panel directly and leave the
                // calibration screen without applying anything.
                if (gestureX > compassIconX && gestureX < compassIconX + buttonWidth && gestureY > compassIconY && gestureY < compassIconY + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    digDisplayMode = 0;
                    calibrating2 = false;
                    calibrating = false;
                }
                if (gestureX > graphIconX && gestureX < graphIconX + buttonWidth && gestureY > graphIconY && gestureY < graphIconY + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    digDisplayMode = 1;
                    calibrating2 = false;
                    calibrating = false;
                }
                if (gestureX > calIconX && gestureX < calIconX + buttonWidth && gestureY > calIconY && gestureY < calIconY + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    menuOpen = false;
                    // The calibration button toggles its screen. Entering clears all points and
                    // the running average, remembers the panel mode to return to, and releases
                    // hold, since calibration averaging runs in updateReadings, which returns
                    // early on hold.
                    if (digDisplayMode == 2) {
                        digDisplayMode = previousMode;
                        calibrating2 = false;
                        calibrating = false;
                    } else {
                        for (i = 0; i < 3; i++) {
                            actual1[i] = 0.0f;
                            actual2[i] = 0.0f;
                            measured1[i] = 0.0f;
                            measured2[i] = 0.0f;
                            axisState[i] = 0;
                            actualCount[i] = 0;
                        }
                        sumMagnitude = 0;
                        sumX = 0;
                        sumMagnitude2 = 0;
                        sumCount = 0;
                        sampleCount = 0;
                        averageField = 0;
                        previousMode = digDisplayMode;
                        digDisplayMode = 2;
                        calibrating2 = false;
                        calibrating = true;
                        holdActive = false;
                    }
                }
                break;
            // A second finger inside the panel joins only while exactly one finger is in the
            // gesture. It becomes row 2 and starts the pinch; any further finger is ignored.
            case MotionEvent.ACTION_POINTER_DOWN /*5*/:
                gestureX = event.getX(gestureIndex);
                gestureY = event.getY(gestureIndex);
                if (!pointerActive[gestureId]) {
                    pointerActive[gestureId] = false;
                    pointerDown[gestureId] = false;
                    pointerIndex[gestureId] = gestureIndex;
                    if (!(calibrating || menuSlide != 0 || gestureY <= panelTop || gestureY >= panelTop + panelHeight || gestureX <= panelLeft || gestureX >= panelLeft + panelWidth)) {
                        if (pointerCount == 1) {
                            pointerActive[gestureId] = true;
                            pointerDown[gestureId] = true;
                            pointerCount++;
                            pointerRow[gestureId] = pointerCount;
                            if (pointerCount == 1) {
                                startValue1 = gestureY;
                                value1 = gestureY;
                                break;
                            }
                            startValue2 = gestureY;
                            value2 = gestureY;
                            break;
                        }
                        pointerActive[gestureId] = false;
                        break;
                    }
                }
                break;
            // Lifting a gesture finger ends the gesture for all fingers, so the next touch starts
            // a fresh pan from the current range.
            case MotionEvent.ACTION_UP /*1*/:
                if (helpPending) {
                    helpPending = false;
                    delayHandler.removeCallbacks(copyRunnable);
                }
                if (pointerActive[gestureId]) {
                    if (pointerDown[gestureId]) {
                        pointerCount = 0;
                        for (i = 0; i < 20; i++) {
                            if (pointerActive[i] && pointerDown[i]) {
                                pointerActive[i] = false;
                            }
                        }
                    }
                    pointerActive[gestureId] = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP /*6*/:
                if (pointerActive[gestureId]) {
                    if (pointerDown[gestureId]) {
                        pointerCount = 0;
                        for (i = 0; i < 20; i++) {
                            if (pointerActive[i] && pointerDown[i]) {
                                pointerActive[i] = false;
                            }
                        }
                    }
                    pointerActive[gestureId] = false;
                    break;
                }
                break;
        }
    }
    return true;
}
    Paint darkGreenLabelPaint;
    Paint darkGreenCompressedLabelPaint;
    Paint darkGreenTextPaint;
    float boxLeft;
    float boxTop;
    float boxWidth;
    float boxHeight;
    float textDispX;
    Paint boxPaint;
    float textDispY;
    float leftH;
    Paint arcPaint;
    float leftX;
    float leftW1;
    float leftW2;
    Paint alphaPaint;
    Bitmap bmp;
    float leftW3;
    float centerX2;
    long lastTimeStampMS;
    Paint darkGrayStrokeThickPaint;
    Paint blackStrokeThinPaint;
    boolean isTouched = false;
    boolean autoRange = true;
    int rangeCounter = 0;
    int uTeslaState = 0; // 0 = Gauss, 1 = microtesla

    float maxTeslaValue = 100000.0F;
    float minTeslaValue = 0.0F;
    float smoothedStrength = 0.0F;

    /**
     * Decade placed at the top of the logarithmic dial, set by drawGauge: 0 in Gauss mode and 2 in
     * µT mode, so both put 1 G (100 µT) at the top.
     */
    float scaleOffset = 2.0F;
    float[] mgRawValues = new float[3];
    int lastAccuracy = 0;

	// Menu layout
	float mainMenuX, mainMenuY, fillHeight;
	int lastSoundTag;
	float graphUpdateMenuX, graphUpdateMenuY;

	// Panel and graph layout
	float averageTextY;

	// Icon positions
	float clearButtonX, clearButtonY, speakerX, speakerY, infoX, infoY, dataIconX, dataIconY, gaugeX, gaugeY;
	float compassIconX, compassIconY, graphIconX, graphIconY, calIconX, calIconY;

	// Dial and compass layout
	float backgroundX, backgroundY;
	float layoutMargin, layoutScale, dialInset, dialSpan, rowSpacing;

	// Calibration panel layout
	float setCalLeft, setCalTop, setCalWidth, setCalHeight, setCalTextX;
	float clearCalLeft, clearCalTop, clearCalWidth, clearCalHeight, clearCalTextX;
	float cancelTextX;

	// Button press state
	boolean setCalPressed, clearCalPressed2;
	long setCalPressTime;

	// Timing
	long frameTime, averageStartTime;

	// Measurement state
	float autoscaleRate, needleSpeed, savedMinimum, savedMaximum;
	float graphMinA, graphMaxA, graphMinB, graphMaxB;
	float cw, ch;


	Paint blackFillPaint, graphFramePaint, frameBorderPaint, blackStrokeLinePaint, blueGrayStrokePaint, blueGrayAlphaStrokePaint;
	Paint readingPaint, cyanHeadingTextPaint, averagePaint, sageHeadingTextPaint, alphaFilterPaint;
	Paint orientationLabelPaint, orientationValuePaint, slateTextPaint, orangeTextPaint;
	Paint xAxisLinePaint, yAxisLinePaint, zAxisLinePaint;
	Paint calInfoTextPaint, calHeaderPaint;
	Paint paleGreenTextPaint, delayArcPaint, averageArcPaint, delayTextPaint;
	Paint calPressedPaint, disabledTextPaint, calDisabledTextPaint;
	Paint bxHighlightPaint, byHighlightPaint, bzHighlightPaint, bxActivePaint, byActivePaint, bzActivePaint;
	Paint brownFillPaint, brownStrokePaint, lightShadowTextPaint, orangeShadowTextPaint, arrowPaint, arrowSelectedPaint, outlinePaint;

	Bitmap rangeManualIconBitmap;

	// sensor details
	float maxRange;
	/**
	 * Sensor details copied by registerSensor. resolution, converted to Gauss, is also the
	 * hysteresis step of the linear dial's autoranging.
	 */
	float resolution;
	float power;
	String name;

	// layout sizes
	float needleHeight;
	/**
	 * Size of the scaled background. Nearly every layout position is a fraction of it.
	 */
	float backgroundWidth;
	float backgroundHeight;
	float compassDialWidth;
	float compassDialHeight;
	float compassNeedleWidth;




	float marginOffset;
	float widthOffset;
	float topMargin;
	float sideMargin;
	float lineGap;
	float frameDeltaSec;
	long lastFrameTime;

	Paint darkGreenSmallTextPaint;
	Paint blackStrokeThickPaint;
	Paint overlayPaint;



	Bitmap speakerBitmap;
	Bitmap speakerHighlightBitmap;
	Bitmap settingsBitmap;
	Bitmap settingsHighlightBitmap;
	Bitmap compassBitmap;
	Bitmap compassHighlightBitmap;
	Bitmap graphHighlightBitmap;
	Bitmap speakerDisabledBitmap;
	Bitmap pauseDisabledBitmap;
	Bitmap clearDisabledBitmap;
	Bitmap compassDialBitmap;
	Bitmap compassNeedleBitmap;

/* Variables____________________________________________________________________________*/

	boolean playStoreLinkEnabled = true;


	/**
	 * Counts the bitmaps loaded so far.
	 */
	int loadedBitmapCount = 0;

	/**
	 * Value in Gauss at the top of the linear dial. It glides toward referenceMagnitude as the
	 * dial autoranges.
	 */
	float fieldReading = 0;

	/**
	 * Dial scale from applySettings. 0 to 3 are linear with one degree per 0.001, 0.01, 0.1 or 1
	 * G; 4 is logarithmic.
	 */
	int rangeMode = 1;


	/**
	 * Decodes each drawable at its own pixel size and scales it to the layout computed earlier, so
	 * it must run after computeLayout. The field bitmap is the dial needle; the rest are normal,
	 * highlighted and disabled button images plus the compass dial and needle.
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

		bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(),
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
				R.drawable.compass_needle, bitmapFactoryOptions), (int) compassPivotX2, (int) compassNeedleHeight, true);
		loadedBitmapCount++;
	}

    /* showInfoDialog() displays the program info to the user
     */

	public void showInfoDialog()
	{
		buttonLatched = true; // so we don't respond to buttons touches

		// Builds a scrolling view of the title with a store link, a privacy link, the sensor
		// details and a local HTML page, and shows it as a dialog. buttonLatched stays set until
		// the dialog is dismissed.
		AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);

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
				// Recolours the link to show it was used. Depending on the two flags, one store
				// listing, both or neither may open.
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
			// These values come from registerSensor, which reads them at every resume.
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
		// While the dialog is up, the volume keys control the music stream, the same stream the
		// clicks and the tone use.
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
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int code)
	{
	}


	/*
	 * Dial GaugeView class
	 */


    public class GaugeView
            extends SurfaceView
            implements Runnable {
		/**
		 * GaugeView's own thread runs the draw loop in run(). resume creates a new thread each
		 * time, and pause clears running and joins it.
		 */
		Thread drawThread = null;
		boolean running = false;
		/**
		 * Surface holder whose canvas each frame is locked from and posted back to.
		 */
		SurfaceHolder holder = getHolder();
		
		public GaugeView(Context context)
		{
			super(context);
		}

        // Draws the logarithmic dial: major ticks with decade labels, minor ticks in between, and the unit name.
        private void drawGauge() {
            // Fills the dial box first, so the labels go onto a fresh background each frame.
            MainActivity.this.canvas.drawRect(MainActivity.this.boxLeft, MainActivity.this.boxTop,
                    MainActivity.this.boxLeft + MainActivity.this.boxWidth,
                    MainActivity.this.boxTop + MainActivity.this.boxHeight,
                    MainActivity.this.boxPaint);

            int firstDecade = 0;

            // Gauss mode labels decades -2 to 2 (0.01 to 100 G) with offset 0. µT mode labels 0 to
            // 4 (1 to 10000 µT) with offset 2, so 1 G and 100 µT both sit at the top.
            if (MainActivity.this.microTeslaMode == 0) {
                firstDecade = -2;
                MainActivity.this.scaleOffset = 0;

            } else {
                firstDecade = 0;
                MainActivity.this.scaleOffset = 2;
            }

            int lastDecade = firstDecade + 4;
            for (int i = firstDecade; i <= lastDecade; i++) {
                String num = "";
                // 16.5 degrees per decade away from the top, minus 90 because angle 0 points
                // right. Example: decade -2 in Gauss mode lies at -33 degrees, left of the top.
                float rotation = 16.5F * (i - MainActivity.this.scaleOffset) - 90.0F;
                double angle = (rotation / 180.0F) * Math.PI;

                float aX = (float) (MainActivity.this.centerX2 +
                        Math.cos(angle) * MainActivity.this.radius * 0.98D);
                float zX = (float) (MainActivity.this.centerX2 +
                        Math.cos(angle) * MainActivity.this.radius * 0.9D);


                float aY = (float) (MainActivity.this.centerY +
                        Math.sin(angle) * MainActivity.this.radius * 0.98D);
                float zY = (float) (MainActivity.this.centerY +
                        Math.sin(angle) * MainActivity.this.radius * 0.9D);
                MainActivity.this.canvas.drawLine(aX, aY, zX, zY, MainActivity.this.darkGrayStrokeThickPaint);

                // Labels: -1 reads 0.1, 0 reads 1 and 1 reads 10. Every other decade reads 10,
                // with its exponent drawn after it in the compressed paint.
                if (i == -1) {
                    num = "0.1";
                } else {
                    num = "10";
                }

                if (i == 0) {
                    num = "1";
                }

                if (i == 1) {
                    num = "10";
                }

                // exponent shown next to "10" for decades beyond +/-1
                String units = "";
                if ((Math.abs(i) > 1)) {
                    units = String.valueOf(i);
                }


                // Each label runs along a short straight path through a point at 0.82 of the
                // radius, perpendicular to the radius, so the text turns with its tick.
                MainActivity.this.labelPath.reset();
                float numHalfLen = MainActivity.this.darkGreenLabelPaint.measureText(num) * 0.5F;
                float unHalfLen = MainActivity.this.darkGreenCompressedLabelPaint.measureText(units) * 0.5F;
                float halfLen = unHalfLen + numHalfLen;
                float pX = (float) (MainActivity.this.centerX2 +
                        Math.cos(angle) * MainActivity.this.radius * 0.82F);
                float pY = (float) (MainActivity.this.centerY +
                        Math.sin(angle) * MainActivity.this.radius * 0.82F);
                float deltaHalfLenX = (float) (-halfLen * Math.sin(angle));
                float deltaHalfLenY = (float) (halfLen * Math.cos(angle));
                float paddedLeftX = pX - deltaHalfLenX;
                float paddedLeftY = pY - deltaHalfLenY;

                float paddedRightX = pX + deltaHalfLenX * 1.2F;
                float paddedRightY = pY + deltaHalfLenY * 1.2F;
                MainActivity.this.labelPath.moveTo(paddedLeftX, paddedLeftY);
                MainActivity.this.labelPath.lineTo(paddedRightX, paddedRightY);


                int xOffset = 1;
                MainActivity.this.canvas.drawTextOnPath(num, MainActivity.this.labelPath, xOffset, MainActivity.this.darkGreenLabelSize * 0.25F + xOffset, MainActivity.this.darkGreenLabelPaint);
                // The exponent starts one number width along the path, just after the number.
                MainActivity.this.canvas.drawTextOnPath(units, MainActivity.this.labelPath, numHalfLen + xOffset + numHalfLen, MainActivity.this.darkGreenLabelSize * 0.0F + xOffset, MainActivity.this.darkGreenCompressedLabelPaint);

                // Minor ticks for 2 to 9 times the decade sit at i + log10(j). Example: j = 2 lies
                // 0.301 decades, about 5 degrees, past decade i.
                if (i < lastDecade) {
                    for (int j = 2; j < 10; j++) {
                        float qi = (float) (i + 1) + (float) Math.log10(j * 0.1F);
                        rotation = 16.5F * (qi - MainActivity.this.scaleOffset) - 90.0F;
                        angle = (rotation / 180.0F) * Math.PI;


                        aX = (float) (MainActivity.this.centerX2 +
                                Math.cos(angle) * MainActivity.this.radius * 0.98D);

                        zX = (float) (MainActivity.this.centerX2 +
                                Math.cos(angle) * MainActivity.this.radius * 0.93D);


                        aY = (float) (MainActivity.this.centerY +
                                Math.sin(angle) * MainActivity.this.radius * 0.98D);


                        zY = (float) (MainActivity.this.centerY +
                                Math.sin(angle) * MainActivity.this.radius * 0.93D);
                        MainActivity.this.canvas.drawLine(aX, aY, zX, zY, MainActivity.this.blackStrokeThinPaint);
                    }
                }

            }


            String unitInfo = MainActivity.this.microTeslaMode == 1 ? "\u00b5Telsa" : "Gauss";


            float ulen = MainActivity.this.darkGreenTextPaint.measureText(unitInfo);

            MainActivity.this.canvas.drawText(unitInfo, MainActivity.this.textRight - ulen, MainActivity.this.textY, MainActivity.this.darkGreenTextPaint);


        }

        /**
         * Call only after resume, because drawThread is null until then. If the join is interrupted, this
         * returns while the thread may still be running.
         */
        public void pause() {
            this.running = false;
            try {
                this.drawThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts a new draw thread each time, because a Java Thread cannot be started again after
         * it ends.
         */
        public void resume() {
            this.running = true;
            this.drawThread = new Thread(this);
            this.drawThread.start();
        }

		/**
		 * Draw loop. It waits for a valid surface, paces the frames, shows the loading ring until
		 * initialized is set, and then draws the dial, readouts, panel, menus and buttons into one
		 * locked canvas per frame.
		 */
		@Override
		public void run() {
			while (running) {
				if (!holder.getSurface().isValid()) continue;

				frameTime = System.currentTimeMillis();
				// Frames closer than 10 ms are delayed by 10 ms. timeSeconds is the real gap since
				// the last drawn frame, and it scales every animation below.
				if (frameTime - lastFrameTime < 10) {
					try { Thread.sleep(10); } catch (InterruptedException e) { }
					frameTime = System.currentTimeMillis();
				}
				// lastFrameTime is updated only after a full frame, so the first full frame after
				// loading sees a very large gap. The clamps below turn that into a jump straight
				// to each target.
				final float timeSeconds = (frameTime - lastFrameTime) * 0.001f;
				final float timeMilliseconds = frameTime - lastFrameTime;

				// Loading screen until startWorker finishes; nothing here touches the layout
				// values or bitmaps.
				if (!initialized) {
					final Paint titlePaint = new Paint();
					titlePaint.setColor(Color.argb(255, 250, 160, 100));
					// f is the shorter screen side, and the ring and the title scale with it.
					float f = canvasWidth;
					if (canvasHeight < f) f = canvasHeight;
					titlePaint.setTextSize(0.11f * f);
					titlePaint.setStrokeWidth(1);
					new Paint();
					final Paint lp = new Paint();
					lp.setColor(Color.argb(255, 220, 130, 70));
					lp.setStrokeWidth(5);
					canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.drawRGB(0, 0, 0);
						// Loading ring: one tick per degree, proportional to loadingStep /
						// loadingTotal and capped at a full circle. Example: halfway gives 180
						// ticks.
						float lines = loadingStep * 360f / loadingTotal;
						if (lines > 360) lines = 360;
						for (float n = 0; n < lines; n += 1) {
							final float fade = 150f * n / 360f;
							int alpha = (int) (50 + fade);
							// Once more than 120 ticks are showing, the earlier part of the ring
							// is drawn brighter, from alpha 104 upward.
							if (lines > 120 && n < (lines - 120) * 1.5f) alpha = (int) (fade + 104);
							lp.setAlpha(alpha);
							final float angle = (float) (n / 180f * Math.PI);
							final double radius = 0.45f * f;
							final float x0 = (float) (radius * Math.cos(angle));
							final float y0 = (float) (radius * Math.sin(angle));
							canvas.drawLine(canvasWidth * 0.5f + x0, canvasHeight * 0.5f + y0, x0 * 0.7f + canvasWidth * 0.5f, y0 * 0.7f + canvasHeight * 0.5f, lp);
						}
						final float w = titlePaint.measureText("Loading") * 0.5f;
						canvas.drawText("Loading", canvasWidth * 0.5f - w, canvasHeight * 0.5f + f * 0.04f, titlePaint);
						holder.unlockCanvasAndPost(canvas);
					}
					continue;
				}

				canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.drawRGB(0, 0, 0);

					// Autoranging
					if (rangeMode < 4) {
						// Autoranging applies to the four linear dial modes, and rangeMode 4 is
						// the logarithmic dial.
						// The sensor gives its resolution in µT; the dial works in Gauss.
						final float resolution = MainActivity.this.resolution * 0.01f;
						final float cutoffThreshold = 0.8f;
						// Upward move: once the field exceeds the dial top by more than 0.8
						// resolution, the target becomes the field rounded up to the range step,
						// minus one resolution, and this branch only ever raises it. Example:
						// range 1 at 0.537 G with resolution 0.0015 G gives ceil(5.37) = 6, so
						// 0.5985.
						if (fieldMagnitude > fieldReading + resolution * cutoffThreshold) {
							float target = 0;
							if (rangeMode == 0) target = (float) (Math.ceil(fieldMagnitude * 100) * 0.01f - resolution);
							if (rangeMode == 1) target = (float) (Math.ceil(fieldMagnitude * 10) * 0.1f - resolution);
							if (rangeMode == 2) target = (float) (Math.ceil(fieldMagnitude * 1) * 1 - resolution);
							if (rangeMode == 3) target = (float) (Math.ceil(fieldMagnitude * 0.1f) * 10 - resolution);
							if (target > referenceMagnitude) referenceMagnitude = target;
						}
						// Downward move: the reference is set straight to the field rounded down
						// to the range step, plus one resolution.
						if (fieldMagnitude < fieldReading - resolution * cutoffThreshold) {
							float target = 0;
							if (rangeMode == 0) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 100) * 0.01f + resolution);
							if (rangeMode == 1) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 10) * 0.1f + resolution);
							if (rangeMode == 2) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 1) * 1 + resolution);
							if (rangeMode == 3) referenceMagnitude = target = (float) (Math.floor(fieldMagnitude * 0.1f) * 10 + resolution);
							if (target < referenceMagnitude) referenceMagnitude = target;
						}
						// The reference is kept at least one resolution above zero.
						if (referenceMagnitude - resolution < 0) referenceMagnitude = resolution;
						// The dial top glides toward the reference at twice the gap per second,
						// but no slower than one range step per second: 0.01, 0.1, 1 or 10 G/s.
						// The clamps stop it exactly at the reference.
						if (referenceMagnitude != fieldReading) {
							if (rangeMode == 0) {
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
								fieldReading += autoscaleRate * timeSeconds;
								if (fieldReading > referenceMagnitude) fieldReading = referenceMagnitude;
							} else {
								fieldReading += autoscaleRate * timeSeconds;
								if (fieldReading < referenceMagnitude) fieldReading = referenceMagnitude;
							}
						}

						// The needle angle is the field's distance from the dial top at 1000, 100,
						// 10 or 1 degrees per Gauss for ranges 0 to 3, clamped to ±35. Example: in
						// range 1, a field 0.12 G above the top gives 12 degrees.
						if (rangeMode == 0) needleTarget = (fieldMagnitude - fieldReading) * 1000;
						if (rangeMode == 1) needleTarget = (fieldMagnitude - fieldReading) * 100;
						if (rangeMode == 2) needleTarget = (fieldMagnitude - fieldReading) * 10;
						if (rangeMode == 3) needleTarget = (fieldMagnitude - fieldReading) * 1;
						if (needleTarget > 35) needleTarget = 35;
						if (needleTarget < -35) needleTarget = -35;
						// The needle turns at 8 times its remaining angle per second, at least 20
						// degrees per second, and stops on the target. Example: 30 degrees away,
						// it starts at 240 degrees per second.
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

						// Scale ticks are drawn before the markers and the needle, so both appear
						// on top of them.
						drawScale();

						// Faint markers for the minimum and maximum since the last reset use the
						// same angle formula. The minimum marker is hidden beyond -40 degrees and
						// the maximum beyond 40.
						float markerAngle = 0;
						if (rangeMode == 0) markerAngle = (minField - fieldReading) * 1000;
						if (rangeMode == 1) markerAngle = (minField - fieldReading) * 100;
						if (rangeMode == 2) markerAngle = (minField - fieldReading) * 10;
						if (rangeMode == 3) markerAngle = (minField - fieldReading) * 1;
						if (markerAngle > -40) {
							dialMatrix.reset();
							dialMatrix.postRotate( markerAngle, dialCenterX, dialCenterY + dialOffsetY);
							dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
							canvas.drawBitmap(bitmap, dialMatrix, alphaFilterPaint);
						}

						if (rangeMode == 0) markerAngle = (maxField - fieldReading) * 1000;
						if (rangeMode == 1) markerAngle = (maxField - fieldReading) * 100;
						if (rangeMode == 2) markerAngle = (maxField - fieldReading) * 10;
						if (rangeMode == 3) markerAngle = (maxField - fieldReading) * 1;
						if (markerAngle < 40) {
							dialMatrix.reset();
							dialMatrix.postRotate( markerAngle, dialCenterX, dialCenterY + dialOffsetY);
							dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
							canvas.drawBitmap(bitmap, dialMatrix, alphaFilterPaint);
						}
					}

					// Logarithmic scale
					else {
						// Log reading in decades of the shown unit. A zero field uses 0.0001
						// instead of log10(0).
						logField = 0.0001f;
						if (fieldMagnitude != 0) {
							if (microTeslaMode == 0) logField = (float) Math.log10(fieldMagnitude);
							if (microTeslaMode == 1) logField = (float) Math.log10(fieldMagnitude * 100);
						}
						float value = logField;
						// 16.5 degrees per decade from the top decade. Example: 0.5 G gives log10
						// 0.5 = -0.301, about -5 degrees, the same as 50 µT in µT mode. Readings
						// below the lowest decade pin the needle at -35.
						needleTarget = (value - scaleOffset) * 16.5f;
						if (microTeslaMode == 1 && value < 0) needleTarget = -35;
						if (microTeslaMode == 0 && value < -2) needleTarget = -35;
						if (needleTarget > 35) needleTarget = 35;
						if (needleTarget < -35) needleTarget = -35;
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

						drawGauge();

						// The min and max markers use the same log mapping as the needle.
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

					// The needle is drawn last of the dial parts: rotated about its bottom pivot,
					// then moved so the pivot sits at (centerX2, centerY).
					dialMatrix.reset();
					dialMatrix.postRotate( needleAngle, dialCenterX, dialCenterY + dialOffsetY);
					dialMatrix.postTranslate(centerX2 - dialCenterX, dialY);
					canvas.drawBitmap(bitmap, dialMatrix, null);


					// Read the clock
					if (sensorStarted && ! holdActive) {
						final long now = System.currentTimeMillis();
						// elapsedSeconds is frozen while holdActive is set or the sensor is
						// not ready. calibrationElapsed is subtracted from the time since
						// startTime.
						elapsedSeconds = (now - startTime - calibrationElapsed) * 0.001f;
					}

					// The background overlay goes over the dial, markers and needle, framing them,
					// and all text is drawn after it.
					canvas.drawBitmap( backgroundBitmap, backgroundLeft, logoY, null);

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
					// Gauss shows three decimals; µT multiplies by 100 and shows one. Example:
					// 0.4567 G reads 0.457 Gauss or 45.7 µTesla.
					if (microTeslaMode == 0) s = "B = " + String.format(Locale.getDefault(),"%.3f", fieldMagnitude) + unit;
					else s = "B = " + String.format(Locale.getDefault(),"%.1f", fieldMagnitude * 100)  + unit;
					float pan = readingPaint.measureText(s) * 0.5f;
					canvas.drawText(s, centerX - pan, valueTextY, readingPaint);
					detailText = s + "\n";

					// Until the first update, maxField is -1 and minField 100000, so blank
					// placeholders are shown instead.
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
					// Under 20 s the time shows tenths of a second, and whole seconds after that.
					if (elapsedSeconds < 20f) t = "  ( " + String.format(Locale.getDefault(),"%.1f", elapsedSeconds) + " s )";
					else t = "  ( " + String.valueOf((int) Math.floor( elapsedSeconds)) + " s )";
					// The average and its time are centred together as one line, with the time
					// drawn right after the average text.
					pan = averagePaint.measureText(s) * 0.5f + sageHeadingTextPaint.measureText(t) * 0.5f;
					float pan2 = averagePaint.measureText(s);
					canvas.drawText(s, centerX - pan, averageTextY, averagePaint);
					canvas.drawText(t, centerX - pan + pan2, averageTextY, sageHeadingTextPaint);
					detailText += s + t;

					// Published only after all three lines are built, for copyRunnable.
					statusText = detailText;


					// Manual graph range from the gesture, relative to the range saved at
					// touch-down. One finger pans by its drag as a share of the panel height; two
					// fingers zoom by start spread over current spread about their midpoint.
					// Example: with a range of 0..10 G, a drag down by 0.1 of the panel gives
					// 1..11 G, and fingers going from 100 to 200 px apart halve the range.
					if (graphAutoscale == false && pointerCount > 0) {
						float f = 1f;
						float h = 0.5f;
						if (pointerCount == 2) {
							// Both spreads are floored at 20 px, so fingers that are nearly
							// touching cannot produce an extreme zoom factor.
							f = Math.abs( startValue2 - startValue1); if (f < 20) f =20;
							float span = Math.abs( value2 - value1); if (span < 20) span = 20;
							f /= span;
							// h is the pinch midpoint as a share of the panel height from its top;
							// 1 - h turns it into a share of the range from the bottom.
							h = ((value2 + value1) * 0.5f - panelTop) / panelHeight;
						}
						float g = 0;
						if (pointerCount == 1) {
							g = (value1 - startValue1) / panelHeight;
						}

						// Shifting
						float len = savedMaximum - savedMinimum;
						float center  = len * (1 - h) + savedMinimum;
						float shifted = len * g + center;

						// Zooming
						defaultMinimum = shifted - (center - savedMinimum) * f;
						defaultMaximum = shifted + (savedMaximum - center) * f;
					}


					// Orientation display
					if (digDisplayMode == 0) {
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, blackFillPaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, graphFramePaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, frameBorderPaint);

						canvas.drawBitmap(compassDialBitmap, needleBitmapX, needleBitmapY, null);

						// Heading = 90 - azimuth, wrapped into 0..360. Example: azimuth -120 gives
						// 210.
						float heading = 90 - azimuthDegrees;

						while (heading < 0) heading += 360f;

						compassMatrix.reset();
						compassMatrix.postRotate( heading, compassPivotX, compassPivotY);
						compassMatrix.postTranslate(compassX - compassPivotX, needleBitmapY);
						canvas.drawBitmap(compassNeedleBitmap, compassMatrix, null);

						calTextPaint.measureText("Orientation");
						canvas.drawText("Orientation", panelLeft + statusTextSize * 0.5f, labelY, calTextPaint);
						s = String.format(Locale.getDefault(),"%.1f", heading) + "\u00B0";
						orientationValuePaint.measureText(s);
						canvas.drawText(s, panelLeft + statusTextSize * 0.5f, valueY, orientationValuePaint);


						float hpan = calTextPaint.measureText("Inclination");
						canvas.drawText("Inclination", panelLeft + panelWidth - statusTextSize * 0.5f - hpan, labelY, calTextPaint);
						s = String.format(Locale.getDefault(),"%.1f", elevationDegrees) + "\u00B0";
						float wpan = orientationValuePaint.measureText(s);
						canvas.drawText(s, panelLeft + panelWidth - statusTextSize * 0.5f - wpan, valueY, orientationValuePaint);
					}
					// Graph display
					if (digDisplayMode == 1) {

						if (graphAutoscale) {
							// The newest sample sits at recordIndex − 1 in a 200-slot ring.
							// Autoscale scans back over the last 100 samples (graphSpeed 0) or
							// 200, or fewer if fewer are recorded.
							int num = 200;
							if (graphSpeed == 0) num = 100;
							int i = recordIndex - 1;
							if (i < 0) i += 200;
							int c = recordCount;
							if (c > num) c = num;
							float lowest = 100000;
							float highest = 0;
							while (c > 0) {
								if (recordedMagnitude[i] > highest) highest = recordedMagnitude[i];
								if (recordedMagnitude[i] < lowest) lowest = recordedMagnitude[i];
								if (recordedFieldX[i] < lowest) lowest = recordedFieldX[i];
								if (recordedFieldY[i] < lowest) lowest = recordedFieldY[i];
								if (recordedFieldZ[i] < lowest) lowest = recordedFieldZ[i];
								i--;
								if (i < 0) i += 200;
								c--;
							}
							// The bounds snap to whole Gauss with hysteresis. The minimum drops to
							// one below low when the data goes under it, and rises back to low
							// once it is more than 1.5 below. The maximum mirrors this above high.
							// Magnitude sets the top, since an averaged magnitude is never smaller
							// than an averaged axis value.
							float low = (int) (Math.floor( lowest * 1) * 1);
							float high = (int) (Math.ceil( highest * 1) * 1);
							if (defaultMinimum > low) defaultMinimum = low - 1;
							if (defaultMinimum < low - 1.5f) defaultMinimum = low;
							if (defaultMaximum > high + 1.5f) defaultMaximum = high;
							if (defaultMaximum < high) defaultMaximum = high + 1;
						}

						// The range is limited to ±30000 G and is at least 1 G wide.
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

						// The grid step is a whole number of Gauss that gives at most about 12
						// lines. Example: a 25 G range gives steps of 3.
						float gridStep = (float) (Math.ceil( diff / 12) * 1);
						float gridPixels = graphHeight * gridStep / diff;
						// The first grid line sits at the lowest multiple of the step not below
						// the minimum. Labels show Gauss, or the value × 100 in µT mode.
						int h = (int) (Math.ceil( defaultMinimum / gridStep) * gridStep);
						float y = graphBottomY - (h - defaultMinimum) / diff * graphHeight;
						while (h <= defaultMaximum) {
							if (microTeslaMode == 0) {
								s = String.valueOf(h);
								float span = slateTextPaint.measureText( s);
								canvas.drawText(s, graphLeftX - span - 5, statusTextSize * 0.35f + y, slateTextPaint);
							} else {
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
						// Fades a vertical band behind the unit title, transparent at its right
						// edge and gaining fade alpha per pixel leftwards.
						int fade = (int) Math.floor( 255f / (right - left));
						int shade = 0;
						while (right > left) {
							blueGrayAlphaStrokePaint.setAlpha(shade);
							canvas.drawLine(right, middle - wide2 - 2, right, middle + wide2 + 2, blueGrayAlphaStrokePaint);
							right--;
							shade += fade;
						}
						// The unit title runs up the left side along a vertical path.
						labelPath.reset();
						labelPath.moveTo(x, middle + wide2);
						labelPath.lineTo(x, middle - wide2 * 1.1f);
						canvas.drawTextOnPath( s, labelPath, 0, 0, orangeTextPaint);

						pan = slateTextPaint.measureText("Time \u27A0 ");
						canvas.drawText("Time \u27A0 ", graphLeftX + graphWidth - pan, graphBottomY + statusTextSize * 1.4f, orangeTextPaint);  // Time arrow

						// Waits while updateReadings writes a point, then locks recording until
						// the graph is drawn.
						while (updating) {   // Wait until the new data has been added to the arrays
							try { Thread.sleep(1); } catch (InterruptedException e){ }
						}
						recordLocked = true;

						// 100 points at graphSpeed 0 and 200 otherwise, spaced width / (points +
						// 2) apart. The newest point is at the right edge or, while fewer points
						// are recorded, at recordCount spacings from the left, so the trace grows
						// rightwards.
						int dm = 200;
						if (graphSpeed == 0) dm = 100;
						float spacing = graphWidth / (dm + 2f);
						int recIndex = recordIndex - 1;
						if (recIndex < 0) recIndex += 200;

						float y0 = graphBottomY - (recordedMagnitude[recIndex] - defaultMinimum) / diff * graphHeight;
						float rightEdge = graphWidth + graphLeftX - spacing;
						// Every plotted y is clamped to the plotting box, so data outside the
						// range runs along its edge.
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
						if (recordCount < dm) {
							x0 = graphLeftX + recordCount * spacing;
							dm = recordCount;
						} else x0 = rightEdge;
						// Draws one segment for each pair of neighbouring points, going back in
						// time; a single point draws nothing.
						dm--;
						while (dm > 0) {
							recIndex--;
							if (recIndex < 0) recIndex += 200;
							float x1 = x0 - spacing;

							float yy1 = graphBottomY - graphHeight * ((recordedFieldX[recIndex] - defaultMinimum) / diff);
							if (yy1 <= graphTopY) yy1 = graphTopY;
							if (yy1 > graphBottomY) yy1 = graphBottomY;
							// Bx is drawn in red, By in green, Bz in blue and the magnitude in
							// yellow.
							canvas.drawLine(x0, yy0, x1, yy1, needlePaintA);

							float yyy1 = graphBottomY - graphHeight * ((recordedFieldY[recIndex] - defaultMinimum) / diff);
							if (yyy1 <= graphTopY) yyy1 = graphTopY;
							if (yyy1 > graphBottomY) yyy1 = graphBottomY;
							canvas.drawLine(x0, yyy0, x1, yyy1, greenLineStrokePaint);

							float zzz1 = graphBottomY - graphHeight * ((recordedFieldZ[recIndex] - defaultMinimum) / diff);
							if (zzz1 <= graphTopY) zzz1 = graphTopY;
							if (zzz1 > graphBottomY) zzz1 = graphBottomY;
							canvas.drawLine(x0, zzz0, x1, zzz1, blueLineStrokePaint);

							float vvv = graphBottomY - graphHeight * ((recordedMagnitude[recIndex] - defaultMinimum) / diff);
							if (vvv <= graphTopY) vvv = graphTopY;
							if (vvv > graphBottomY) vvv = graphBottomY;
							canvas.drawLine(x0, y0, x1, vvv, graphMeasurePaint);

							dm--;

							y0 = vvv;
							x0 = x1;
							zzz0 = zzz1;
							yy0 = yy1;
							yyy0 = yyy1;
						}

						if (microTeslaMode == 0) s = "Bx = " + String.format(Locale.getDefault(),"%.3f", fieldX) + shortUnit;
						else s = "Bx = " + String.format(Locale.getDefault(),"%.1f", fieldX * 100)  + shortUnit;
						// The current axis values run across the panel top in their graph colours.
						canvas.drawText( s, panelLeft + statusTextSize * 0.5f, panelTop + statusTextSize * 1.4f, bxTextPaint);

						if (microTeslaMode == 0) s = "By = " + String.format(Locale.getDefault(),"%.3f", fieldY) + shortUnit;
						else s = "By = " + String.format(Locale.getDefault(),"%.1f", fieldY * 100)  + shortUnit;
						pan = byTextPaint.measureText(s);
						canvas.drawText( s, panelLeft + (panelWidth - pan) * 0.5f, panelTop + statusTextSize * 1.4f, byTextPaint);

						if (microTeslaMode == 0) s = "Bz = " + String.format(Locale.getDefault(),"%.3f", fieldZ) + shortUnit;
						else s = "Bz = " + String.format(Locale.getDefault(),"%.1f", fieldZ * 100) + shortUnit;
						wide2 = blueStatusTextPaint.measureText(s);
						canvas.drawText(s, panelLeft + panelWidth - statusTextSize * 0.5f - wide2, panelTop + statusTextSize * 1.4f, blueStatusTextPaint);

						// Recording may resume.
						recordLocked = false;
					}

					// Calibrate display
					if (digDisplayMode == 2) {
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, blackFillPaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, graphFramePaint);
						canvas.drawRect(panelLeft - 1, panelTop - 1, panelLeft + panelWidth, panelTop + panelHeight, frameBorderPaint);

						// Text
						canvas.drawText("Calibrate against known Flux Density (B)", calTextX, panelTop + panelHeight * 0.08f, silverTextPaint);
						canvas.drawText("1) Measure B  2) Enter actual B", calTextX, panelTop + panelHeight * 0.16f, silverTextPaint);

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
						float wide = (actualColumnLeft - pointColumnLeft - lightTextPaint.measureText("Measured")) * 0.5f;
						canvas.drawText("Measured", pointColumnLeft + wide, calTopY + calTextSize * 0.14f, lightTextPaint);
						wide = (actualColumnRight - actualColumnLeft - lightTextPaint.measureText("Actual")) * 0.5f;
						canvas.drawText("Actual", actualColumnLeft + wide, calTopY + calTextSize * 0.14f, lightTextPaint);

						// Point1
						wide = (pointColumnLeft - calLeftX - grayTextPaintA.measureText("Point 1")) * 0.5f;
						// Point 1 is highlighted until its actual value is entered, prompting
						// Measure first and then Enter.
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
						// Point 2 is highlighted the same way once point 1 has an actual value.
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

						// A measured value is hidden while that same point is being measured
						// again.
						if (actualCount[calibrationAxis] > 0  &&  ! (calibrating2  &&  calibrationStep == 1)) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", measured1[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", measured1[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnLeft - pointColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, pointColumnLeft + valuePan, calRow1Y + calTextSize * 0.18f, paleGreenTextPaint);
						}
						if (axisState[calibrationAxis] > 0) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", actual1[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", actual1[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnRight - actualColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, actualColumnLeft + valuePan, calRow1Y + calTextSize * 0.18f, paleGreenTextPaint);
						}
						if (actualCount[calibrationAxis] > 1  &&  ! (calibrating2  &&  calibrationStep == 2)) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", measured2[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", measured2[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnLeft - pointColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, pointColumnLeft + valuePan, calRow2Y + calTextSize * 0.18f, paleGreenTextPaint);
						}
						if (axisState[calibrationAxis] > 1) {
							float valuePan;
							if (microTeslaMode == 0) s = String.format(Locale.getDefault(),"%.4f", actual2[calibrationAxis]) + shortUnit;
							else s = String.format(Locale.getDefault(),"%.2f", actual2[calibrationAxis] * 100)  + shortUnit;
							valuePan = (actualColumnRight - actualColumnLeft - paleGreenTextPaint.measureText(s)) * 0.5f;
							canvas.drawText(s, actualColumnLeft + valuePan, calRow2Y + calTextSize * 0.18f, paleGreenTextPaint);
						}

						// Progress ring in the Measured cell of the row being measured, with its
						// text to the right: first the delay countdown, then the averaging
						// countdown, as 72 ticks 5 degrees apart clockwise from the top. Example:
						// 4 s into a 10 s delay, 144 degrees are lit and the text shows 6.0 s.
						if (calibrating2) {
							float x = pointColumnLeft + (actualColumnLeft - pointColumnLeft) * 0.25f;
							float y;
							float lineLength;
							if (calibrationStep == 2) {
								y = (calRow3Y - calRow2Y) * 0.5f + calRow2Y;
								lineLength = (calRow3Y - calRow2Y) * 0.35f;
							} else {
								y = (calRow2Y - calRow1Y) * 0.5f + calRow1Y;
								// Rows 1 and 2 are both 0.27 of calTextSize tall, so either
								// difference gives the ring the same size.
								lineLength = 0.35f * (calRow3Y - calRow2Y);
							}

							// Apply delay of > 0 seconds
							if (calDelaySeconds > 0f  &&  ! calibrationStarted) {
								// Share of the delay elapsed, clamped to 0..1; it drives both the
								// lit ticks and the remaining-seconds text.
								long now = System.currentTimeMillis();
								float proportion = (now - delayStartTime) / (calDelaySeconds * 1000f);
								if (proportion < 0) proportion = 0;
								if (proportion > 1) proportion = 1;
								int delayAngle = (int) (proportion * 360f);
								float textX = lineLength * 1.5f + x;
								canvas.drawText("Delay", textX, y - calTextSize * 0.01f, menuTextPaint);
								s = String.format(Locale.getDefault(),"%.1f", (1f - proportion) * calDelaySeconds) + " s ";
								canvas.drawText(s, textX, calTextSize * 0.09f + y, menuTextPaint);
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
								float proportion = (now - averageStartTime) / (calTimeSeconds * 1000f);
								if (proportion < 0) proportion = 0;
								if (proportion > 1) proportion = 1;
								int angle = (int) (proportion * 360f);
								s = String.format(Locale.getDefault(),"%.1f", (1f - proportion) * calTimeSeconds) + " s ";
								canvas.drawText(s, 1.5f * lineLength + x, calTextSize * 0.04f + y, blueTextPaint);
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
							// Set CAL flashes for 250 ms after a press, shows grey text while no
							// axis has a value, and shows white text otherwise. Clear CAL and
							// Cancel flash the same way.
							canvas.drawRect(calibrationPanelLeft, calibrationPanelTop, calibrationPanelLeft + calibrationPanelWidth, calibrationPanelTop + calibrationPanelHeight, oliveFillPaint);
							canvas.drawText("Set CAL", setCalTextX, panelTop + panelHeight * 0.915f, calLabelPaint);
							if (System.currentTimeMillis() - setCalPressTime > 250) setCalPressed = false;
						} else if (axisState[0] <= 0  &&  axisState[1] <= 0  &&  axisState[2] <= 0) {
							canvas.drawRect(calibrationPanelLeft, calibrationPanelTop, calibrationPanelLeft + calibrationPanelWidth, calibrationPanelTop + calibrationPanelHeight, calButtonPaint);
							canvas.drawText("Set CAL", setCalTextX, panelTop + panelHeight * 0.915f, calDisabledTextPaint);
						} else {
							canvas.drawRect(calibrationPanelLeft, calibrationPanelTop, calibrationPanelLeft + calibrationPanelWidth, calibrationPanelTop + calibrationPanelHeight, calButtonPaint);
							canvas.drawText("Set CAL", setCalTextX, panelTop + panelHeight * 0.915f, disabledTextPaint);
						}
						// Clear CAL
						if (clearCalPressed) {
							canvas.drawRect(clearButtonLeft, clearButtonTop, clearButtonLeft + clearButtonWidth, clearButtonTop + clearButtonHeight, oliveFillPaint);
							canvas.drawText("Clear CAL", clearCalTextX, panelTop + panelHeight * 0.915f, calLabelPaint);
							if (System.currentTimeMillis() - clearCalTouchTime > 250) clearCalPressed = false;
						} else {
							canvas.drawRect(clearButtonLeft, clearButtonTop, clearButtonLeft + clearButtonWidth, clearButtonTop + clearButtonHeight, calButtonPaint);
							canvas.drawText("Clear CAL", clearCalTextX, panelTop + panelHeight * 0.915f, disabledTextPaint);
						}
						if (cancelPressed) {
							canvas.drawRect(cancelLeft, cancelTop, cancelLeft + cancelWidth, cancelTop + cancelHeight, oliveFillPaint);
							canvas.drawText("Cancel", cancelTextX, panelTop + panelHeight * 0.915f, calLabelPaint);
							if (System.currentTimeMillis() - cancelTouchTime > 250) cancelPressed = false;
						} else {
							canvas.drawRect(cancelLeft, cancelTop, cancelLeft + cancelWidth, cancelTop + cancelHeight, calButtonPaint);
							canvas.drawText("Cancel", cancelTextX, panelTop + panelHeight * 0.915f, disabledTextPaint);
						}

						// x-axis
						if (axisXSelectPending) {
							// The axis selectors flash after a tap, turn grey while a point is
							// being measured, and highlight the selected axis in its graph colour.
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, oliveFillPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, calLabelPaint);
							if (System.currentTimeMillis() - axisXSelectTime > 250) axisXSelectPending = false;
						} else if (calibrating2) {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, calButtonPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, calDisabledTextPaint);
						} else if (calibrationAxis == 0) {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, calDisabledPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, bxActivePaint);
						} else {
							canvas.drawRect(axisXButtonLeft, axisXButtonTop, axisXButtonLeft + axisXButtonWidth, axisXButtonTop + axisXButtonHeight, calButtonPaint);
							canvas.drawText("Bx", bxTextX, panelTop + panelHeight * 0.282f, disabledTextPaint);
						}

						// y-axis
						if (axisYSelectPending) {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, oliveFillPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, calLabelPaint);
							if (System.currentTimeMillis() - axisYSelectTime > 250) axisYSelectPending = false;
						} else if (calibrating2) {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, calButtonPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, calDisabledTextPaint);
						} else if (calibrationAxis == 1) {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, calPressedPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, byActivePaint);
						} else {
							canvas.drawRect(axisYButtonLeft, axisYButtonTop, axisYButtonLeft + axisYButtonWidth, axisYButtonTop + axisYButtonHeight, calButtonPaint);
							canvas.drawText("By", byTextX, panelTop + panelHeight * 0.282f, disabledTextPaint);
						}

						// z-axis
						if (axisZSelectPending) {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, oliveFillPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, calLabelPaint);
							if (System.currentTimeMillis() - axisZSelectTime > 250) axisZSelectPending = false;
						} else if (calibrating2) {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, calButtonPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, calDisabledTextPaint);
						} else if (calibrationAxis == 2) {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, bzHighlightPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, blueValueTextPaint);
						} else {
							canvas.drawRect(axisZButtonLeft, axisZButtonTop, axisZButtonLeft + axisZButtonWidth, axisZButtonTop + axisZButtonHeight, calButtonPaint);
							canvas.drawText("Bz", bzTextX, panelTop + panelHeight * 0.282f, disabledTextPaint);
						}
					}


					// Menus
					if (menuOpen) {
						// Opening and closing animate menuSlide between 0 and 100 at 0.2 per
						// ms, about 500 ms end to end.
						menuSlide += 0.2f * timeMilliseconds;
						if (menuSlide > 100) menuSlide = 100;
					} else if (menuSlide > 0) {
						menuSlide -= timeMilliseconds * 0.2f;
						if (menuSlide < 0) {
							menuSlide = 0;
							// selectedMenu resets only once the menu has fully closed.
							selectedMenu = -1;
						}
					}
					if (menuSlide > 0) {
						// The panel grows at twice the rate and is fully extended once
						// menuSlide reaches 50. Its height is that percentage of 8 rows of
						// menuItemHeight each. Example: a row of 60 gives 480 px.
						float m = menuSlide * 2;
						if (m > 100) m = 100;
						fillHeight = m * menuItemHeight * 8 * 0.01f;
						canvas.drawRect(mainMenuX, mainMenuY - fillHeight, mainMenuX + mainMenuWidth, mainMenuY, brownFillPaint);
						if (menuSlide > 50) {
							// Row text fades in as menuSlide goes from 50 to 100. Example: at 75
							// the alpha is 255 - 25 / 50 × 250 = 130.
							lightShadowTextPaint.setAlpha((int) (255 - (100 - menuSlide) / 50 * 250));
							float textYOffset = menuItemHeight * 0.7f;
							float triYOffset = menuItemHeight * 0.65f;
							float y = mainMenuY - fillHeight;
							// 8 rows, matching mainMenuLabels, so selectedMenu indexes both the row
							// and the submenu below.
							for (int index = 0; index < 8; index++) {
								canvas.drawLine(mainMenuX, y, mainMenuX + mainMenuWidth, y, brownStrokePaint);
								if (index == selectedMenu) {
									canvas.drawText(mainMenuLabels[index], mainMenuTextX, y + textYOffset, orangeShadowTextPaint);
									canvas.drawText("\u25B6", mainMenuX + mainMenuWidth - mainMenuArrowOffset * 1.2f, y + triYOffset, arrowSelectedPaint);
								} else {
									canvas.drawText(mainMenuLabels[index], mainMenuTextX, y + textYOffset, lightShadowTextPaint);
									canvas.drawText("\u25B6", mainMenuX + mainMenuWidth - mainMenuArrowOffset * 1.2f, y + triYOffset, arrowPaint);
								}
								y += menuItemHeight;
							}
						}
					}

					// A submenu appears only once the menu is nearly open, at menuSlide 90.
					if (menuOpen && menuSlide >= 90) {
						if (selectedMenu == 0) {
							// Option rows stack down from the submenu top, with the text 0.7 rows
							// down and the current option in orange.
							canvas.drawRect(unitsMenuX, unitsMenuY, unitsMenuX + unitsMenuWidth, unitsMenuY + unitsMenuItemHeight * 2, brownFillPaint);
							float w = unitsMenuItemHeight * 0.7f;
							float y = unitsMenuY;
							for (int index = 0; index < 2; index++) {
								canvas.drawLine(unitsMenuX, y, unitsMenuX + unitsMenuWidth, y, brownStrokePaint);
								if (index == unitsOption) canvas.drawText(unitLabels[index], unitsMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(unitLabels[index], unitsMenuTextX, y + w, lightShadowTextPaint);
								y += unitsMenuItemHeight;
							}
							canvas.drawLine(unitsMenuX, y, unitsMenuX + unitsMenuWidth, y, brownStrokePaint);
						}
						if (selectedMenu == 1) {
							canvas.drawRect(timeConstMenuX, timeConstMenuY, timeConstMenuX + timeConstMenuWidth, timeConstMenuY + timeConstMenuItemHeight * 4, brownFillPaint);
							float w = timeConstMenuItemHeight * 0.7f;
							float y = timeConstMenuY;
							for (int index = 0; index < 4; index++) {
								canvas.drawLine(timeConstMenuX, y, timeConstMenuX + timeConstMenuWidth, y, brownStrokePaint);
								if (index == timeConstOption) canvas.drawText(timeConstLabels[index], timeConstMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(timeConstLabels[index], timeConstMenuTextX, y + w, lightShadowTextPaint);
								y += timeConstMenuItemHeight;
							}
							canvas.drawLine(timeConstMenuX, y, timeConstMenuX + timeConstMenuWidth, y, brownStrokePaint);
						}
						if (selectedMenu == 2) {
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
						if (selectedMenu == 3) {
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
						if (selectedMenu == 4) {
							canvas.drawRect(speedMenuX, speedMenuY, speedMenuX + speedMenuWidth, speedMenuY + speedMenuItemHeight * 3, brownFillPaint);
							float w = speedMenuItemHeight * 0.7f;
							float y = speedMenuY;
							for (int index = 0; index < 3; index++) {
								canvas.drawLine(speedMenuX, y, speedMenuX + speedMenuWidth, y, brownStrokePaint);
								if (index == graphUpdateOption) canvas.drawText(speedLabels[index], speedMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(speedLabels[index], speedMenuTextX, y + w, lightShadowTextPaint);
								y += speedMenuItemHeight;
							}
							canvas.drawLine(speedMenuX, y, speedMenuX + speedMenuWidth, y, brownStrokePaint);
						}
						// Row 5 (CAL Time) lists calTimeLabels against calTimeOption. The calDelay
						// rectangle it is drawn in is the same as the calTime one.
						if (selectedMenu == 5) {
							canvas.drawRect(calDelayMenuX, calDelayMenuY, calDelayMenuX + calDelayMenuWidth, calDelayMenuY + calDelayMenuItemHeight * 4, brownFillPaint);
							float w = calDelayMenuItemHeight * 0.7f;
							float y = calDelayMenuY;
							for (int index = 0; index < 4; index++) {
								canvas.drawLine(calDelayMenuX, y, calDelayMenuX + calDelayMenuWidth, y, brownStrokePaint);
								if (index == calTimeOption) canvas.drawText( calTimeLabels[index], calDelayMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText( calTimeLabels[index], calDelayMenuTextX, y + w, lightShadowTextPaint);
								y += calDelayMenuItemHeight;
							}
							canvas.drawLine(calDelayMenuX, y, calDelayMenuX + calDelayMenuWidth, y, brownStrokePaint);
						}
						// Row 6 (CAL Delay) lists calDelayLabels against calDelayOption in the
						// same shared rectangle.
						if (selectedMenu == 6) {
							canvas.drawRect(calTimeMenuX, calTimeMenuY, calTimeMenuX + calTimeMenuWidth, calTimeMenuY + calTimeMenuItemHeight * 4, brownFillPaint);
							float w = calTimeMenuItemHeight * 0.7f;
							float y = calTimeMenuY;
							for (int index = 0; index < 4; index++) {
								canvas.drawLine(calTimeMenuX, y, calTimeMenuX + calTimeMenuWidth, y, brownStrokePaint);
								if (index == calDelayOption) canvas.drawText( calDelayLabels[index], calTimeMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText( calDelayLabels[index], calTimeMenuTextX, y + w, lightShadowTextPaint);
								y += calTimeMenuItemHeight;
							}
							canvas.drawLine(calTimeMenuX, y, calTimeMenuX + calTimeMenuWidth, y, brownStrokePaint);
						}
						if (selectedMenu == 7) {
							canvas.drawRect(dialScaleMenuX, dialScaleMenuY, dialScaleMenuX + dialScaleMenuWidth, dialScaleMenuY + dialScaleMenuItemHeight * 5, brownFillPaint);
							float w = dialScaleMenuItemHeight * 0.7f;
							float y = dialScaleMenuY;
							for (int i = 0; i < 5; i++) {
								canvas.drawLine(dialScaleMenuX, y, dialScaleMenuX + dialScaleMenuWidth, y, brownStrokePaint);
								if (i == dialScaleOption) canvas.drawText(dialScaleLabels[i], dialScaleMenuTextX, y + w, orangeShadowTextPaint);
								else canvas.drawText(dialScaleLabels[i], dialScaleMenuTextX, y + w, lightShadowTextPaint);
								y += dialScaleMenuItemHeight;
							}
							canvas.drawLine(dialScaleMenuX, y, dialScaleMenuX + dialScaleMenuWidth, y, brownStrokePaint);
						}
					}

					// Button images: clear flashes for 250 ms or looks disabled while a point is
					// measured; speaker and hold look disabled on the calibration screen and
					// highlighted when on; info stays highlighted for 2000 ms; settings and the
					// panel buttons highlight the current state.
					if (clearCalPressed2) {
						canvas.drawBitmap(clearHighlightBitmap, clearButtonX, clearButtonY, null);
						if (System.currentTimeMillis() - buttonXPressTime > 250) clearCalPressed2 = false;
					} else if (calibrating  &&  calibrating2) {
						canvas.drawBitmap(clearDisabledBitmap, clearButtonX, clearButtonY, null);
					} else canvas.drawBitmap(clearBitmap, clearButtonX, clearButtonY, null);

					if (calibrating) {
						canvas.drawBitmap( speakerDisabledBitmap, speakerX, speakerY, null);
					} else {
						if (audioPlaying) {
							canvas.drawBitmap( speakerHighlightBitmap, speakerX, speakerY, null);
						} else canvas.drawBitmap( speakerBitmap, speakerX, speakerY, null);
					}

					if (buttonZPending) {
						canvas.drawBitmap( infoHighlightBitmap, infoX, infoY, null);
						if (System.currentTimeMillis() - buttonZPressTime > 2000) buttonZPending = false;
					} else canvas.drawBitmap( infoBitmap, infoX, infoY, null);

					if (calibrating) {
						canvas.drawBitmap( pauseDisabledBitmap, dataIconX, dataIconY, null);
					} else {
						if (holdActive) {
							canvas.drawBitmap( pauseHighlightBitmap, dataIconX, dataIconY, null);
						} else canvas.drawBitmap( pauseBitmap, dataIconX, dataIconY, null);
					}
					if (menuOpen) {
						canvas.drawBitmap( settingsHighlightBitmap, gaugeX, gaugeY, null);
					} else canvas.drawBitmap( settingsBitmap, gaugeX, gaugeY, null);
					if (digDisplayMode == 0) {
						canvas.drawBitmap( compassHighlightBitmap, compassIconX, compassIconY, null);
					} else canvas.drawBitmap( compassBitmap, compassIconX, compassIconY, null);
					if (digDisplayMode == 1) {
						canvas.drawBitmap( graphHighlightBitmap, graphIconX, graphIconY, null);
					} else canvas.drawBitmap( graphBitmap, graphIconX, graphIconY, null);
					if (digDisplayMode == 2) {
						canvas.drawBitmap( calHighlightBitmap, calIconX, calIconY, null);
					} else canvas.drawBitmap( calBitmap, calIconX, calIconY, null);

					// Recorded only after a full frame, so the next frame's time step covers this
					// one.
					lastFrameTime = frameTime;

					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		/*
		* as the value changes, the dial scale also re-draws
		*/

		private void drawScale()
		{
			// Draws the linear dial: it fills the box, then places ticks around the current dial
			// top at one degree per position unit.
			canvas.drawRect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, boxPaint);

			// position is fieldReading in the range's units: 0.001 G in range 0, 0.01 G in range
			// 1, 0.1 G in range 2 and 1 G in range 3.
			float position = fieldReading * 100f;
			
			// adjust the scale position for the selected range

			if (rangeMode==0) position *=10; // x10
			if (rangeMode==2) position *=0.1f; // /10
			if (rangeMode==3) position *=0.01f; // /100

			// Ticks run from 36 units below to 36 above the rounded reading, 73 in all, and
			// negative values are skipped. Example: range 1 at 0.5985 G gives position 59.85,
			// ticks 24 to 96, and labels 30 to 90 that read 0.3 to 0.9 G.
			int startScale = (Math.round(position*2f) / 2) - 36; // 36 steps either side of the reading
			int endScale = startScale + 72;

			// step through the scale, one degree per step
				for (int i = startScale; i <= endScale; i++) 
					{
						if (i < 0) continue; // only valid range values are positive
						// every 10th position, longer tick with a label
						if (i % 10 == 0) 
							{
								// Every tenth unit gets a long tick and a label. The tick's angle
								// is its distance from position, so the reading stays at the top.
								// Example: i = 60 at position 59.85 sits 0.15 degrees right of the
								// top.
								float measuredTeslaIncrement2 = (float)i; // for dial reference
							
								// draw long ticks
	                                canvas.drawLine((float)(centerX + Math.cos((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerX + Math.cos((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.9),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement2 - position - 90F) / 180F * Math.PI) * radius * 0.9), arcPaint);

	                                // place numbers inside tick marks
	                                String displayTesla;
	                                float displayPosition;
	                                
	                                // Labels convert i into the shown unit. Range 0 gives
	                                // milligauss or i/10 µT, range 1 gives i/100 G or i µT, range
	                                // 2 gives i/10 G or 10i µT, and range 3 gives i G or 100i µT.
	                                // Example: range 3 at i = 40 reads 40 or 4000.
	                                if (rangeMode==0)
	                                	{
	                                		if (microTeslaMode==0)
	                                			{
	                                				displayTesla = String.valueOf(i);
	                                				displayPosition = measuredTeslaIncrement2;
	                                			}
	                                		else 
	                                			{
	                                				displayTesla = String.valueOf(i/10);
	                                				displayPosition = measuredTeslaIncrement2/10f;
	                                			}
	                                		}
	                                else
	                                	{
	                                		displayTesla="";
	                                		displayPosition=0f;
	                                	}

	                                if (rangeMode==1)
		                            	{
	                                	if (microTeslaMode==0)
	                                		{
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
	                                float hWidth;
	                                // The label width picks the paint: compressed for range 0 in
	                                // µT and for values from 100, small for values from 1000. Half
	                                // of that width centres the label on its tick.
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
	                                float textPositionY = (float)(centerY + Math.sin((measuredTeslaIncrement2 - position - 90F)/180F * Math.PI) * radius * 0.82f);

	                            	// The label path runs perpendicular to the radius at 0.82 of
	                            	// it, so the text turns with its tick.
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
								    // Every other unit gets a short tick.
								    float measuredTeslaIncrement3 = (float) i; // for dial reference
		                        	
									// draw short ticks
									
	                                canvas.drawLine((float)(centerX + Math.cos((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.98),
	                                        (float)(centerX + Math.cos((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.93),
	                                        (float)(centerY + Math.sin((measuredTeslaIncrement3 - position - 90F) / 180F * Math.PI) * radius * 0.93), blackStrokeThickPaint);
							}
		}
		
	    // Unit name right-aligned at textRight: m Gauss for range 0, Gauss for the other ranges,
	    // or µT in µT mode.
	    canvas.drawText((microTeslaMode==0 ? (rangeMode <1 ? "m Gauss" : "Gauss") : "\u00b5T"),
				textRight - darkGreenTextPaint.measureText((microTeslaMode==0 ? (rangeMode <1 ? "m Gauss" : "Gauss") : "\u00b5T")),
				textY,darkGreenTextPaint);
	   }

	}
}
