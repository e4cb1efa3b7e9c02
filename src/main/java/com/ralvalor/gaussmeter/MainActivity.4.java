package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/*
 * This file holds part of the MainActivity class. It covers touch handling for the
 * gauge panel, the calibration points and dialogs, and the button hit tests.
 * Members declared in other parts and used here:
 *   Runnable copyRunnable
 *   private void handleTouch(float x, float y, int mode)
 *   private void resetState()
 *   private void startAudioThread()
 *   private boolean applyCalibration()
 *   public void showInfoDialog()
 */
public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener {

    static boolean adLoaded;
    static boolean adAttached;
    static FrameLayout adContainer;

    boolean sensorEnabled = true;
    boolean buttonLatched = false;
    Boolean isResumed;
    int accuracy2 = 0;
    boolean helpPending = false;
    String statusText = "";
    float lastValue = -1;
    float averageField = 0;
    float sumMagnitude = 0;
    float sumX = 0;
    float sumMagnitude2 = 0;
    float sumCount = 0;
    int sampleCount = 0;
    long lastCalibrationTime = 0;
    long calibrationElapsed = 0;
    int microTeslaMode = 0;
    boolean soundEnabled = true;
    float soundVolume = .1f;
    boolean audioPlaying = false;
    boolean audioRunning = false;
    boolean audioPauseRequested = false;
    /**
     * These pointer tables are indexed by pointer id and hold 20 entries.
     */
    boolean pointerActive[] = new boolean[20];
    int pointerIndex[] = new int[20];
    boolean pointerDown[] = new boolean[20];
    int pointerRow[] = new int[20];
    int pointerCount = 0;
    boolean calibrating = false;
    // digDisplayMode 2 is the calibration screen
    int digDisplayMode = 0;
    /**
     * The cleared state is scale 1 and coefficient 0 for every axis.
     */
    float calibrationScale[] = new float[3];
    float calCoeffs[] = new float[3];
    /**
     * The saved minimum starts high and the saved maximum starts at 0.
     */
    float defaultMinimum = 100000.0F;
    float defaultMaximum = 0.0F;
    int calibrationAxis = 0;
    /**
     * Holds the number of calibration points per axis, from 0 to 2. It gates which point rows and
     * entry dialogs respond.
     */
    int axisState[] = new int[3];
    int actualCount[] = new int[3];
    int calibrationStep = 0;
    boolean calibrating2 = false;
    boolean calibrationStarted = false;
    float sensorValues[] = new float[3];
    float axisMax[] = new float[3];
    float actual1[] = new float[3];
    float actual2[] = new float[3];
    int previousMode = 0;
    boolean rotationLocked = false;
    boolean panelActive = false;
    float touchThreshold = 0;
    int lastButton = -1;
    final Handler delayHandler = new Handler();

    RelativeLayout adLayout;
    Toast toast;
    SoundPool soundPool;
    int clickSoundId;
    Paint paint;
    Bitmap bitmap;
    Canvas canvas;
    Thread thread;
    float gaugeScale;
    float gaugeOffset;
    float labelTextSize;
    float screenDensity;
    int screenWidth;
    int frameCount;

    float buttonWidth;
    float buttonHeight;
    float button1left;
    float button1Top;
    float button2left;
    float button2Top;
    float button3left;
    float button3Top;
    float button4left;
    float button4Top;
    float buttonZleft;
    float buttonZTop;
    float button6left;
    float button6Top;
    float button7left;
    float button7Top;
    float button8left;
    float button8Top;

    float analogFrameLeft;
    float analogFrameTop;
    float analogFrameWidth;
    float analogFrameHeight;
    float value1;
    float value2;
    float startValue1;
    float startValue2;
    float savedValue1;
    float savedValue2;

    float helpLeft;
    float helpTop;
    float helpWidth;
    float helpHeight;

    boolean buttonXPending;
    boolean buttonZPending;
    long buttonXPressTime;
    long holdPressTime;
    long buttonZPressTime;
    boolean axisXPending;
    long axisXPressTime;
    boolean axisXSelectPending;
    boolean axisYSelectPending;
    boolean axisZSelectPending;
    long axisXSelectTime;
    long axisYSelectTime;
    long axisZSelectTime;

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

    float cancelLeft;
    float cancelTop;
    float cancelWidth;
    float cancelHeight;
    boolean cancelPressed;
    long cancelTouchTime;
    float pointColumnLeft;
    float actualColumnLeft;
    float actualColumnRight;
    long delayStartTime;
    boolean clearCalPressed;
    long clearCalTouchTime;
    float clearButtonLeft;
    float clearButtonTop;
    float clearButtonWidth;
    float clearButtonHeight;
    float calRow1Y;
    float calRow2Y;
    float calRow3Y;
    float calRow4Y;

    /**
     * Handles every touch on the view and always returns true, so the event is consumed even when
     * isResumed is false and nothing happens.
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
        // The pointer tables hold 20 slots, so at most 20 pointers are scanned.
        int i = gestureTouchCount > 20 ? 20 : gestureTouchCount;
        for (int j = 0; j < i; j++) {
            // A gesture pointer that leaves the analog frame ends the whole gesture: every down
            // pointer is dropped and the count goes back to 0. While it stays inside, row 1
            // follows value1 and any other row follows value2, using only the Y coordinate.
            if (pointerActive[j]) {
                gestureX2 = event.getX(pointerIndex[j]);
                gestureY2 = event.getY(pointerIndex[j]);
                if (pointerDown[j]) {
                    if (gestureY2 <= analogFrameTop || gestureY2 >= analogFrameTop + analogFrameHeight || gestureX2 <= analogFrameLeft || gestureX2 >= analogFrameLeft + analogFrameWidth) {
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
            case MotionEvent.ACTION_CANCEL /*3*/:
                if (helpPending) {
                    helpPending = false;
                    delayHandler.removeCallbacks(copyRunnable);
                }
                // A cancelled stream clears the pending help hold and ends the gesture the same
                // way as a lift.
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
                // to handleTouch in mode 1. ACTION_DOWN sends mode 0 instead.
                gestureX2 = event.getX(gestureIndex);
                gestureY2 = event.getY(gestureIndex);
                if (gestureX2 > analogFrameLeft && gestureX2 < analogFrameLeft + analogFrameWidth && gestureY2 > analogFrameTop && gestureY2 < analogFrameTop + analogFrameHeight && panelActive && !calibrating2) {
                    handleTouch(gestureX2, gestureY2, 1);
                }
                // Any move at all cancels the one-second help hold, so the finger must stay still
                // for copyRunnable to run.
                if (helpPending) {
                    helpPending = false;
                    delayHandler.removeCallbacks(copyRunnable);
                    break;
                }
                break;
            case MotionEvent.ACTION_DOWN /*0*/:
                gestureX = event.getX(gestureIndex);
                gestureY = event.getY(gestureIndex);
                // The slot is cleared first, so a touch that does not start a gesture leaves
                // nothing stale from an earlier touch with this pointer id.
                pointerActive[gestureId] = false;
                pointerDown[gestureId] = false;
                pointerIndex[gestureId] = gestureIndex;
                // A gesture starts only when not calibrating, touchThreshold is exactly 0, and the
                // touch is strictly inside the analog frame. Points on the frame border are
                // excluded.
                if (!(calibrating || touchThreshold != 0 || gestureY <= analogFrameTop || gestureY >= analogFrameTop + analogFrameHeight || gestureX <= analogFrameLeft || gestureX >= analogFrameLeft + analogFrameWidth)) {
                    pointerActive[gestureId] = true;
                    pointerDown[gestureId] = true;
                    pointerCount = 1;
                    pointerRow[gestureId] = 1;
                    startValue1 = gestureY;
                    value1 = gestureY;
                    // The saved minimum starts at 100000 and the saved maximum at 0.
                    savedValue1 = defaultMinimum;
                    savedValue2 = defaultMaximum;
                }
                // calibration screen: apply, clear, cancel, axis selection and point rows
                if (calibrating && gestureY > analogFrameTop && gestureY < analogFrameTop + analogFrameHeight && gestureX > analogFrameLeft && gestureX < analogFrameLeft + analogFrameWidth) {
                    // Apply is accepted only when at least one axis has a calibration point. The
                    // previous display mode comes back before applyCalibration runs, and the
                    // summary toast appears only when applyCalibration returns true.
                    if (gestureY > calibrationPanelTop && gestureY < calibrationPanelTop + calibrationPanelHeight && gestureX > calibrationPanelLeft && gestureX < calibrationPanelLeft + calibrationPanelWidth
                            && (axisState[0] > 0 || axisState[1] > 0 || axisState[2] > 0)) {
                        axisXPressTime = System.currentTimeMillis();
                        axisXPending = true;
                        digDisplayMode = previousMode;
                        calibrating = false;
                        if (applyCalibration()) {
                            String str5 = "";
                            // axisState holds 0, 1 or 2 points per axis. For example, X=2, Y=0,
                            // Z=1 gives three lines: "X Calibration set with 2 calibration
                            // points", "Y Calibration Unaltered" and "Z Calibration set with 1
                            // calibration point".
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
                            Toast.makeText(this, str5, 1).show();
                        }
                    }
                    // Clearing sets every axis back to scale 1 and coefficient 0, and leaves the
                    // calibration screen.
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
                        Toast.makeText(this, "Calibration Cleared", 0).show();
                    }
                    if (gestureY > cancelTop && gestureY < cancelTop + cancelHeight && gestureX > cancelLeft && gestureX < cancelLeft + cancelWidth) {
                        calibrating2 = false;
                        cancelTouchTime = System.currentTimeMillis();
                        cancelPressed = true;
                        digDisplayMode = previousMode;
                        calibrating = false;
                    }
                    // Axis buttons are ignored while a point capture is running (calibrating2).
                    // Picking an axis only changes which axis the point rows and dialogs below
                    // use.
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
                    // Points must be taken in order. Row 1 is always open, row 2 needs one point
                    // on the current axis, and row 3 needs two. Each row restarts the capture with
                    // a fresh delayStartTime and calibrationStarted false.
                    if (!calibrating2) {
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
                        // The "actual" entry for point 1 opens only after at least one measurement
                        // on this axis (actualCount > 0).
                        if (actualCount[calibrationAxis] > 0 && gestureY > calRow1Y && gestureY < calRow2Y && gestureX > actualColumnLeft && gestureX < actualColumnRight) {
                            View toBeInflated = LayoutInflater.from(this).inflate(R.layout.cal_actual1, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setView(toBeInflated);
                            final EditText nm = (EditText) toBeInflated.findViewById(R.id.editTextActual1);
                            ((TextView) toBeInflated.findViewById(R.id.textView1)).setText((microTeslaMode == 0 ? "Point 1 measured value = " + String.valueOf(((float) Math.round(sensorValues[calibrationAxis] * 100.0f)) / 100.0f) + " Gauss" : "Point 1 measured value = " + String.valueOf(((float) Math.round((sensorValues[calibrationAxis] * 1.0E-4f) * 1000000.0f)) / 1000000.0f) + "Tesla") + "\nEnter what it should have been:");
                            nm.setText(String.valueOf(actual1[calibrationAxis]));
                            builder.setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // If parsing fails, the stored value stays as it was and only
                                    // a centred toast is shown.
                                    float fieldStrength = actual1[calibrationAxis];
                                    boolean aGood = false;
                                    try {
                                        fieldStrength = Float.valueOf(nm.getText().toString()).floatValue();
                                        aGood = true;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert to a number!", 0);
                                        toast.setGravity(17, 0, 0);
                                        toast.show();
                                    }
                                    if (!aGood) {
                                        return;
                                    }
                                    // Values are always stored in Gauss. The allowed range is
                                    // ±30000 G, or ±3 T, which is the same limit. A Tesla entry is
                                    // multiplied by 10000, so 0.5 T is stored as 5000.
                                    if (microTeslaMode == 0) {
                                        if (fieldStrength < -30000.0f || fieldStrength > 30000.0f) {
                                            toast = Toast.makeText(MainActivity.this, "Must be between -30000 and 30000 Gauss!", 0);
                                            toast.setGravity(17, 0, 0);
                                            toast.show();
                                            return;
                                        }
                                        actual1[calibrationAxis] = fieldStrength;
                                        // Entering a value raises the axis to at least one point.
                                        // It never lowers a higher count.
                                        if (axisState[calibrationAxis] < 1) {
                                            axisState[calibrationAxis] = 1;
                                        }
                                    } else if (fieldStrength < -3.0f || fieldStrength > 3.0f) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between -3 and 3 Tesla!", 0);
                                        toast.setGravity(17, 0, 0);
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
                        // The point 2 entry needs two measurements on the axis. It shows axisMax,
                        // not sensorValues, as the measured value.
                        if (actualCount[calibrationAxis] > 1 && gestureY > calRow2Y && gestureY < calRow3Y && gestureX > actualColumnLeft && gestureX < actualColumnRight) {
                            View toBeInflated2 = LayoutInflater.from(this).inflate(R.layout.cal_actual1, null);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                            builder2.setView(toBeInflated2);
                            final EditText nm2 = (EditText) toBeInflated2.findViewById(R.id.editTextActual1);
                            ((TextView) toBeInflated2.findViewById(R.id.textView1)).setText((microTeslaMode == 0 ? "Point 2 measured value = " + String.valueOf(((float) Math.round(axisMax[calibrationAxis] * 100.0f)) / 100.0f) + " Gauss" : "Point 2 measured value = " + String.valueOf(((float) Math.round((axisMax[calibrationAxis] * 1.0E-4f) * 1000000.0f)) / 1000000.0f) + "Tesla") + "\nEnter what it should have been:");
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
                                        toast = Toast.makeText(MainActivity.this, "Could not covert to a number!", 0);
                                        toast.setGravity(17, 0, 0);
                                        toast.show();
                                    }
                                    if (!aGood) {
                                        return;
                                    }
                                    // Same units and range rules as point 1, stored into actual2.
                                    if (microTeslaMode == 0) {
                                        if (fieldStrength < -30000.0f || fieldStrength > 30000.0f) {
                                            toast = Toast.makeText(MainActivity.this, "Must be between -30000 and 30000 Gauss!", 0);
                                            toast.setGravity(17, 0, 0);
                                            toast.show();
                                            return;
                                        }
                                        actual2[calibrationAxis] = fieldStrength;
                                        // A valid second value marks the axis as having two
                                        // points. It never lowers a higher count.
                                        if (axisState[calibrationAxis] < 2) {
                                            axisState[calibrationAxis] = 2;
                                        }
                                    } else if (fieldStrength < -3.0f || fieldStrength > 3.0f) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between -3 and 3 Tesla!", 0);
                                        toast.setGravity(17, 0, 0);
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
                // panel resets lastButton to -1.
                if (gestureX > button1left && gestureX < button1left + buttonWidth && gestureY > button1Top && gestureY < button1Top + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    if (digDisplayMode == 2) {
                        digDisplayMode = previousMode;
                        calibrating2 = false;
                        calibrating = false;
                    }
                    if (panelActive) {
                        panelActive = false;
                    } else {
                        lastButton = -1;
                        panelActive = true;
                    }
                } else if (gestureX <= analogFrameLeft || gestureX >= analogFrameLeft + analogFrameWidth || gestureY <= analogFrameTop || gestureY >= analogFrameTop + analogFrameHeight) {
                    panelActive = false;
                } else {
                    if (panelActive && !calibrating2) {
                        handleTouch(gestureX, gestureY, 0);
                    }
                }
                // Button 2 is blocked only while calibrating with a capture running. Otherwise it
                // calls resetState and clicks.
                if (!(gestureX <= button2left || gestureX >= button2left + buttonWidth || gestureY <= button2Top || gestureY >= button2Top + buttonHeight || (calibrating && calibrating2))) {
                    buttonXPressTime = System.currentTimeMillis();
                    buttonXPending = true;
                    resetState();
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                }
                if (gestureX > button3left && gestureX < button3left + buttonWidth && gestureY > button3Top && gestureY < button3Top + buttonHeight) {
                    // The first press starts the audio thread. Later presses toggle playback only
                    // when more than 350 ms have passed since holdPressTime. Turning playback off
                    // also sets audioPauseRequested. This button plays no click sound.
                    if (!audioRunning || System.currentTimeMillis() - holdPressTime > 350) {
                        audioPlaying = !audioPlaying;
                        if (!audioRunning) {
                            audioRunning = true;
                            startAudioThread();
                        }
                        if (!audioPlaying) {
                            audioPauseRequested = true;
                        }
                    }
                }
                // Not available on the calibration screen. Locking stamps the time. Unlocking adds
                // the locked span to calibrationElapsed, so locking at 1000 ms and unlocking at
                // 4000 ms adds 3000.
                if (gestureX > button4left && gestureX < button4left + buttonWidth && gestureY > button4Top && gestureY < button4Top + buttonHeight && !calibrating) {
                    rotationLocked = !rotationLocked;
                    if (rotationLocked) {
                        lastCalibrationTime = System.currentTimeMillis();
                    } else {
                        calibrationElapsed = (calibrationElapsed + System.currentTimeMillis()) - lastCalibrationTime;
                    }
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                }
                // Ignored while buttonLatched is set. The ad view is taken out of its container,
                // if it is loaded and attached, before the info dialog opens.
                if (gestureX > buttonZleft && gestureX < buttonZleft + buttonWidth && gestureY > buttonZTop && gestureY < buttonZTop + buttonHeight && !buttonLatched) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    buttonZPressTime = System.currentTimeMillis();
                    buttonZPending = true;
                    if (adLoaded && adAttached) {
                        adContainer.removeView(adLayout);
                        adAttached = false;
                    }
                    showInfoDialog();
                }
                // Buttons 6 and 7 pick display modes 0 and 1 and always leave calibration.
                if (gestureX > button6left && gestureX < button6left + buttonWidth && gestureY > button6Top && gestureY < button6Top + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    digDisplayMode = 0;
                    calibrating2 = false;
                    calibrating = false;
                }
                if (gestureX > button7left && gestureX < button7left + buttonWidth && gestureY > button7Top && gestureY < button7Top + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    digDisplayMode = 1;
                    calibrating2 = false;
                    calibrating = false;
                }
                // Button 8 toggles the calibration screen. Leaving restores the mode saved on
                // entry. Entering wipes all per-axis points and the running sums, saves the
                // current mode, and unlocks rotation.
                if (gestureX > button8left && gestureX < button8left + buttonWidth && gestureY > button8Top && gestureY < button8Top + buttonHeight) {
                    if (!(clickSoundId == 0 || !soundEnabled)) {
                        soundPool.play(clickSoundId, soundVolume, soundVolume, 0, 0, 1.0f);
                    }
                    panelActive = false;
                    if (digDisplayMode == 2) {
                        digDisplayMode = previousMode;
                        calibrating2 = false;
                        calibrating = false;
                    } else {
                        for (i = 0; i < 3; i++) {
                            actual1[i] = 0.0f;
                            actual2[i] = 0.0f;
                            sensorValues[i] = 0.0f;
                            axisMax[i] = 0.0f;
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
                        rotationLocked = false;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN /*5*/:
                gestureX = event.getX(gestureIndex);
                gestureY = event.getY(gestureIndex);
                // A new pointer joins only as the second gesture pointer, and only while exactly
                // one is down. It gets row 2 and drives startValue2 and value2. A third pointer,
                // or one that lands while no gesture is running, stays inactive.
                if (!pointerActive[gestureId]) {
                    pointerActive[gestureId] = false;
                    pointerDown[gestureId] = false;
                    pointerIndex[gestureId] = gestureIndex;
                    if (!(calibrating || touchThreshold != 0 || gestureY <= analogFrameTop || gestureY >= analogFrameTop + analogFrameHeight || gestureX <= analogFrameLeft || gestureX >= analogFrameLeft + analogFrameWidth)) {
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
            case MotionEvent.ACTION_UP /*1*/:
                if (helpPending) {
                    helpPending = false;
                    delayHandler.removeCallbacks(copyRunnable);
                }
                if (pointerActive[gestureId]) {
                    if (pointerDown[gestureId]) {
                        pointerCount = 0;
                        // Lifting any pointer that belongs to the gesture ends the gesture for all
                        // its pointers, not just the lifted one.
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
                        // Same rule as ACTION_UP: lifting one gesture pointer while others stay
                        // down still ends the whole gesture.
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
}
