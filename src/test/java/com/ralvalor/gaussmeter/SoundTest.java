package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest extends GaugeHost.Base {
    /** Lets the tone play for about two seconds while the field keeps arriving; returns its pitch in Hz. */
    float listen() {
        for (int i = 0; i < 60; i++) waitMs(50);
        return pitch();
    }

    @Test
    public void pitchRisesWithTheField() {
        listenToTone();
        start();
        MainActivity a = activity;
        field(30, 40, 0);
        waitMs(1000);
        press(a.speakerX, a.speakerY);
        assertTrue(a.audioPlaying);
        float low = listen();
        field(0, 0, 1000);
        float high = listen();
        assertEquals(715f, low, 40f);    // 0.5 Gauss
        assertTrue(high + " Hz", high > 2 * low && high < 1800f);  // towards 1760 Hz at 10 Gauss
        press(a.speakerX, a.speakerY);
        assertFalse(a.audioPlaying);
        waitMs(500);
        int size = tone.size();
        waitMs(500);
        assertEquals(size, tone.size());
    }
}
