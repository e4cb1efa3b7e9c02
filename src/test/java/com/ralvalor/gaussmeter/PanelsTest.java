/*
 * Tests the graph and compass panels, both from MainActivity's fields and from the pixels of the
 * last frame that ShadowGaugeSurfaceView captured. The graph tests cover the ring of recorded
 * values, autoscaling, the four coloured traces and manual panning and zooming by touch. The
 * compass test checks the azimuth and elevation derived from the field.
 */
package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;

public class PanelsTest extends GaugeHost.Base {
    /** How many pixels of the graph area are mostly of this colour. */
    static int pixels(MainActivity a, int color) {
        Bitmap frame = ShadowGaugeSurfaceView.lastFrame();
        int n = 0;
        for (int x = (int) a.graphLeftX + 1; x < a.graphLeftX + a.graphWidth; x++) {
            for (int y = (int) a.graphTopY + 1; y < a.graphBottomY; y++) {
                int p = frame.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) n++;
            }
        }
        return n;
    }

    @Test
    public void graphShowsFourAutoscaledTraces() {
        start();
        MainActivity a = activity;
        press(a.graphIconX, a.graphIconY);
        field(30, 40, 0);
        waitMs(6000);
        // 0, -20, 250 µT has a magnitude of sqrt(400 + 62500) ≈ 250.8 µT, about 2.508 Gauss, and a
        // Y component of -0.2 Gauss.
        field(0, -20, 250);
        waitMs(3000);
        assertEquals(1, a.digDisplayMode);
        assertTrue(a.graphLeftX - a.panelLeft > a.panelWidth / 20f);   // room for the axis labels
        // The newest entry is the slot just before recordIndex in the ring of 200; a recordIndex
        // of 0 gives slot 199.
        int newest = (a.recordIndex + 199) % 200;
        assertEquals(2.5f, a.recordedMagnitude[newest], 0.01f);
        assertEquals(-0.2f, a.recordedFieldY[newest], 0.01f);
        // Autoscale must cover both -0.2 and 2.5 Gauss with margin, but not stretch the maximum
        // beyond 4.5.
        assertTrue(a.defaultMinimum <= -1 && a.defaultMaximum >= 3 && a.defaultMaximum <= 4.5f);
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}) {
            assertTrue(Integer.toHexString(color), pixels(a, color) > 10);
        }

        // Row 4, option 2 sets graphSpeed 0 and clears the recorded values, so fewer than 10
        // remain.
        choose(4, a.speedMenuX, a.speedMenuY, 2);   // Graph Update Fast empties the graph
        assertTrue(a.recordCount < 10);
        assertEquals(0, a.graphSpeed);
    }

    @Test
    public void manualAxisPansAndZooms() {
        start();
        MainActivity a = activity;
        // Row 3, option 1 turns autoscale off, so the drag and the pinch below move the axis by
        // hand.
        choose(3, a.autoscaleMenuX, a.autoscaleMenuY, 1);
        press(a.graphIconX, a.graphIconY);
        field(30, 40, 0);
        waitMs(1000);
        float min = a.defaultMinimum, max = a.defaultMaximum;
        float midX = a.panelLeft + a.panelWidth / 2, midY = a.panelTop + a.panelHeight / 2;
        // A 100 px downward drag pans the axis: the span stays the same while the minimum rises.
        drag(midX, midY - 50, midX, midY + 50);
        assertEquals(max - min, a.defaultMaximum - a.defaultMinimum, 1e-3);
        assertTrue(a.defaultMinimum > min);

        min = a.defaultMinimum;
        max = a.defaultMaximum;
        // The fingers go from 240 px to 80 px apart, a factor of 3, so the span must triple to
        // within 5%.
        pinch(midX, midY - 120, midX, midY + 120, midX, midY - 40, midX, midY + 40);
        assertEquals((max - min) * 3, a.defaultMaximum - a.defaultMinimum, 0.05f * (max - min));
    }

    @Test
    public void compassShowsOrientationAndInclination() {
        start();
        MainActivity a = activity;
        press(a.graphIconX, a.graphIconY);
        press(a.compassIconX, a.compassIconY);
        assertEquals(0, a.digDisplayMode);
        // A field along Y alone gives an azimuth of 90°. Then X 40 with Z -40 gives an azimuth of
        // 0° and an elevation of -45°, since the vertical part equals the horizontal part and
        // points down.
        field(0, 40, 0);
        waitMs(2000);
        assertEquals(90f, a.azimuthDegrees, 0.1f);
        assertEquals(0f, a.elevationDegrees, 0.1f);
        Bitmap north = ShadowGaugeSurfaceView.lastFrame();
        field(40, 0, -40);
        waitMs(2000);
        assertEquals(0f, a.azimuthDegrees, 0.1f);
        assertEquals(-45f, a.elevationDegrees, 0.1f);
        assertFalse(north.sameAs(ShadowGaugeSurfaceView.lastFrame()));   // the needle turned
    }
}
