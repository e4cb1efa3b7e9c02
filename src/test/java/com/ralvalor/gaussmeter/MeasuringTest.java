/*
 * Checks the main readout text, which holds the field B, Max and Min, the Average and the elapsed
 * seconds at its end. Clear restarts these statistics with a click sound, and the data icon
 * freezes the readout until it is pressed again.
 */
package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MeasuringTest extends GaugeHost.Base {
    static float seconds(String status) {
        // Takes the number from a trailing "( N s )"; (?s) lets .* match across the readout's
        // newlines.
        return Float.parseFloat(status.replaceAll("(?s).*\\( ([0-9.]+) s \\)$", "$1"));
    }

    @Test
    public void readingSettlesAndKeepsMaxMinAverage() {
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        waitMs(3000);
        assertTrue(a.statusText, a.statusText.startsWith("B = 0.500 Gauss\nMax = 0.500,  Min = 0.500 Gauss\n"));
        field(0, 0, 100);
        waitMs(3000);
        String[] lines = a.statusText.split("\n");
        assertEquals("B = 1.000 Gauss", lines[0]);
        assertEquals("Max = 1.000,  Min = 0.500 Gauss", lines[1]);
        float average = Float.parseFloat(lines[2].replaceAll("Average = ([0-9.]+) Gauss.*", "$1"));
        assertTrue(lines[2], average > 0.5f && average < 1.0f);
        // Two 3000 ms waits give about 6 s of elapsed time; the average lies strictly between the
        // 0.5 and 1.0 phases.
        assertEquals(6.0f, seconds(a.statusText), 0.5f);
    }

    @Test
    public void clearResetsAndPauseHolds() {
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        waitMs(2000);
        field(0, 0, 100);
        waitMs(2000);
        press(a.clearButtonX, a.clearButtonY);
        waitMs(300);
        assertTrue(a.statusText, a.statusText.startsWith("B = 1.000 Gauss\nMax = 1.000,  Min = 1.000 Gauss\n"));
        assertTrue(a.statusText, seconds(a.statusText) < 1.0f);
        assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.click));

        press(a.dataIconX, a.dataIconY);
        String held = a.statusText;
        field(30, 40, 0);
        waitMs(2000);
        assertEquals(held, a.statusText);
        press(a.dataIconX, a.dataIconY);
        waitMs(2000);
        assertTrue(a.statusText, a.statusText.startsWith("B = 0.500 Gauss\nMax = 1.000,  Min = 0.500 Gauss\n"));
        // About 0.3 s of wait and button presses plus 2 s after resuming is roughly 2.5 s, so the
        // 2 s spent paused is not counted; Max 1.000 also survives the pause.
        assertEquals(2.5f, seconds(a.statusText), 0.5f);
    }
}
