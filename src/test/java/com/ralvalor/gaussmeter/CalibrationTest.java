/*
 * Drives MainActivity's calibration panel with GaugeHost's simulated taps, sensor field and clock,
 * then checks the measured points, the entered actual values, the toasts and the resulting
 * reading. A test opens the panel with the cal icon, sets a field, measures a point with measure
 * and only then calls enter, because the entry dialog reports that point's measured value. setCal
 * applies what was entered. GaugeHost.Base resets the app's static state before each test and
 * stops the activity after it.
 */
package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CalibrationTest extends GaugeHost.Base {
    /** Measures point 1 or 2 on the selected axis (CAL Delay 0 s, CAL Time 1 s). */
    static void measure(int point) {
        MainActivity a = activity;
        // Point 1's row lies between calRow1Y and calRow2Y and point 2's between calRow2Y and
        // calRow3Y; the tap lands halfway down that band.
        float top = point == 1 ? a.calRow1Y : a.calRow2Y, bottom = point == 1 ? a.calRow2Y : a.calRow3Y;
        // The Point column spans pointColumnLeft to actualColumnLeft, and a tap there starts
        // averaging that point.
        tap((a.pointColumnLeft + a.actualColumnLeft) / 2, (top + bottom) / 2);
        assertTrue(a.calibrating2);
        // 1500 ms leaves a margin past the 1 s CAL Time, so the measurement must already have
        // ended.
        waitMs(1500);
        assertFalse(a.calibrating2);
    }

    /** Opens the Actual cell of point 1 or 2 and types text into its dialog; returns the dialog's text. */
    static String enter(int point, String text) {
        MainActivity a = activity;
        float top = point == 1 ? a.calRow1Y : a.calRow2Y, bottom = point == 1 ? a.calRow2Y : a.calRow3Y;
        tap((a.actualColumnLeft + a.actualColumnRight) / 2, (top + bottom) / 2);
        // The text is read before type() presses the positive button, which closes the dialog.
        String shown = dialogText(ShadowDialog.getLatestDialog());
        type(text);
        return shown;
    }

    static void setCal() {
        MainActivity a = activity;
        // Taps the centre of the calibration panel area, which applies the entered points and
        // raises the result toast.
        tap(a.calibrationPanelLeft + a.calibrationPanelWidth / 2, a.calibrationPanelTop + a.calibrationPanelHeight / 2);
    }

    @Test
    public void onePointCalibrationChangesTheReading() {
        start();
        MainActivity a = activity;
        // 30 µT on X is 0.3 Gauss (1 Gauss = 100 µT), the value measure(1) stores in measured1[0].
        field(30, 0, 0);
        waitMs(1500);
        press(a.calIconX, a.calIconY);
        assertEquals(2, a.digDisplayMode);
        measure(1);
        assertEquals(0.3f, a.measured1[0], 1e-4f);
        // Actual 0.5 for a measured 0.3, so the same 30 µT field must later read 0.500 Gauss.
        assertTrue(enter(1, "0.5").contains("Point 1 measured value = 0.3 Gauss"));
        setCal();
        assertEquals("X Calibration set with 1 calibration point\nY Calibration Unaltered\nZ Calibration Unaltered",
                ShadowToast.getTextOfLatestToast());
        waitMs(1500);
        assertTrue(a.statusText, a.statusText.startsWith("B = 0.500 Gauss"));
        // The calibration must survive a new activity in the same app, so it is stored beyond the
        // activity.
        restart();
        waitMs(1500);
        assertTrue(activity.statusText, activity.statusText.startsWith("B = 0.500 Gauss"));
    }

    @Test
    public void setCalDuringAMeasurementEndsIt() {
        start();
        MainActivity a = activity;
        press(a.calIconX, a.calIconY);
        field(30, 0, 0);
        measure(1);
        enter(1, "0.5");
        // Starts point 2's measurement; setCal right after must end it, so the units menu responds
        // at once and point 2 is never recorded.
        tap((a.pointColumnLeft + a.actualColumnLeft) / 2, (a.calRow2Y + a.calRow3Y) / 2);
        setCal();
        choose(0, a.unitsMenuX, a.unitsMenuY, 1);   // the menu answers at once
        assertEquals(1, a.microTeslaMode);
        assertEquals(1, a.actualCount[0]);   // point 2 was never taken
    }

    @Test
    public void twoPointsSetTheScaleAndClearRestoresRawReadings() {
        start();
        MainActivity a = activity;
        press(a.calIconX, a.calIconY);
        field(30, 0, 0);
        measure(1);
        // Points (0.3 to 0.6) and (0.6 to 1.2) give a scale of 2, so a raw 45 µT (0.45 Gauss) must
        // read 0.900, and 0.450 again after Clear.
        enter(1, "0.6");
        field(60, 0, 0);
        measure(2);
        assertTrue(enter(2, "1.2").contains("Point 2 measured value = 0.6 Gauss"));
        setCal();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("X Calibration set with 2 calibration points"));
        field(45, 0, 0);
        waitMs(1500);
        assertTrue(a.statusText, a.statusText.startsWith("B = 0.900 Gauss"));

        press(a.calIconX, a.calIconY);
        tap(a.clearButtonLeft + a.clearButtonWidth / 2, a.clearButtonTop + a.clearButtonHeight / 2);
        assertEquals("Calibration Cleared", ShadowToast.getTextOfLatestToast());
        waitMs(1500);
        assertTrue(a.statusText, a.statusText.startsWith("B = 0.450 Gauss"));
    }

    @Test
    public void dialogRejectsWhatIsNoValidField() {
        start();
        MainActivity a = activity;
        press(a.calIconX, a.calIconY);
        field(30, 0, 0);
        measure(1);
        // Each rejected entry only raises a toast, leaving the axis state and actual1 at 0.
        enter(1, "abc");
        assertEquals("Could not covert to a number!", ShadowToast.getTextOfLatestToast());
        enter(1, "40000");
        assertEquals("Must be between -30000 and 30000 Gauss!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.axisState[0]);
        assertEquals(0f, a.actual1[0], 0f);

        // Cancel leaves the panel (digDisplayMode back to 0) with the scale at 1 and the
        // coefficient at 0.
        tap(a.cancelLeft + a.cancelWidth / 2, a.cancelTop + a.cancelHeight / 2);   // Cancel applies nothing
        assertEquals(0, a.digDisplayMode);
        assertEquals(1f, a.calibrationScale[0], 0f);
        assertEquals(0f, a.calCoeffs[0], 0f);
    }

    @Test
    public void calDelayWaitsBeforeAveraging() {
        start();
        MainActivity a = activity;
        // Row 6, option 1 sets CAL Delay to 2 s: at about 1.5 s averaging has not begun, by 2.5 s
        // it runs, and 1 s of CAL Time later it is done.
        choose(6, a.calDelayMenuX, a.calDelayMenuY, 1);   // 2 s
        press(a.calIconX, a.calIconY);
        field(30, 0, 0);
        tap((a.pointColumnLeft + a.actualColumnLeft) / 2, (a.calRow1Y + a.calRow2Y) / 2);
        waitMs(1500);
        assertFalse(a.calibrationStarted);
        waitMs(1000);
        assertTrue(a.calibrationStarted && a.calibrating2);
        waitMs(1000);
        assertFalse(a.calibrating2);
        assertEquals(0.3f, a.measured1[0], 1e-4f);
    }

    @Test
    public void twoEqualMeasurementsSetNothing() {
        start();
        MainActivity a = activity;
        press(a.calIconX, a.calIconY);
        field(30, 0, 0);
        measure(1);
        enter(1, "0.6");
        // Both points are taken in the same 30 µT field, so their measured values are equal: no
        // toast appears and the scale and coefficient stay at their defaults.
        measure(2);
        enter(2, "1.2");
        setCal();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1f, a.calibrationScale[0], 0f);
        assertEquals(0f, a.calCoeffs[0], 0f);
    }
}
