/*
 * Drives the settings menu through GaugeHost.choose and checks the effect of each choice on the
 * readout, the dial and the averaging, and that every choice survives a restart. choose taps main
 * rows at mainMenuY - menuItemHeight * (7.5 - row), so row 0 sits highest and row 7 half an item
 * height above mainMenuY.
 */
package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GaugeHost.Base {
    @Test
    public void unitsTeslaShowsMicroTesla() {
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        waitMs(1000);
        choose(0, a.unitsMenuX, a.unitsMenuY, 1);
        assertFalse(a.menuOpen);
        // A 0.5 Gauss field is 50 µT, shown in µTesla with one decimal.
        assertTrue(a.statusText, a.statusText.startsWith("B = 50.0 \u00B5Tesla\nMax = 50.0,  Min = 50.0 \u00B5Tesla\n"));
    }

    @Test
    public void logarithmicDialScale() {
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        waitMs(1000);
        choose(7, a.dialScaleMenuX, a.dialScaleMenuY, 4);
        assertEquals(4, a.rangeMode);
        // logField holds log10 of the field in Gauss, here log10(0.5).
        assertEquals(Math.log10(0.5), a.logField, 1e-3);   // the draw loop took the log dial
    }

    @Test
    public void superFineDialCentresOnTheField() {
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        choose(7, a.dialScaleMenuX, a.dialScaleMenuY, 0);
        waitMs(3000);
        // The installed sensor's 0.15 µT resolution is 0.0015 Gauss, well inside the 0.01
        // tolerance.
        assertEquals(0.5f, a.fieldReading, 0.01f);   // the host's sensor steps 0.15 µT, 0.0015 Gauss
        assertTrue(Math.abs(a.needleAngle) < 35);
    }

    @Test
    public void timeConstantSlowsTheReading() {
        start();
        MainActivity a = activity;
        choose(1, a.timeConstMenuX, a.timeConstMenuY, 3);   // 5 s
        field(30, 40, 0);
        waitMs(5000);
        field(0, 0, 100);
        waitMs(1000);
        // With a 5 s window, 4 s at 0.5 Gauss and 1 s at 1.0 average to (4 × 0.5 + 1 × 1.0) / 5 =
        // 0.6.
        assertEquals(0.6f, a.fieldMagnitude, 0.02f);   // a fifth of the 5 s window has the new field
        waitMs(4500);
        assertTrue(a.statusText, a.statusText.startsWith("B = 1.000 Gauss"));
    }

    @Test
    public void everyChoiceIsKeptAcrossRestart() {
        start();
        MainActivity a = activity;
        choose(0, a.unitsMenuX, a.unitsMenuY, 1);
        choose(1, a.timeConstMenuX, a.timeConstMenuY, 3);
        choose(2, a.updateSpeedMenuX, a.updateSpeedMenuY, 2);
        choose(3, a.autoscaleMenuX, a.autoscaleMenuY, 1);
        choose(4, a.speedMenuX, a.speedMenuY, 2);
        choose(5, a.calTimeMenuX, a.calTimeMenuY, 2);
        choose(6, a.calDelayMenuX, a.calDelayMenuY, 2);
        choose(7, a.dialScaleMenuX, a.dialScaleMenuY, 4);
        // The graph icon sets digDisplayMode 1, which must also persist; runCount reaches 2
        // because restart starts the app a second time.
        press(a.graphIconX, a.graphIconY);
        restart();
        a = activity;
        assertEquals(1, a.microTeslaMode);
        assertEquals(5000, a.timeConstantMs);
        assertEquals(1000, a.updateIntervalMs);
        assertFalse(a.graphAutoscale);
        assertEquals(0, a.graphSpeed);
        assertEquals(12.0f, a.calTimeSeconds, 0f);
        assertEquals(10.0f, a.calDelaySeconds, 0f);
        assertEquals(4, a.rangeMode);
        assertEquals(1, a.digDisplayMode);
        assertEquals(2, a.runCount);
    }
}
