package com.ralvalor.gaussmeter;

import static com.ralvalor.gaussmeter.GaugeHost.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class SoundTest extends GaugeHost.Base {
    final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /** Lets the tone play for about two seconds while the field keeps arriving; returns its pitch in Hz. */
    float listen() {
        for (int i = 0; i < 60; i++) waitMs(50);
        byte[] bytes;
        synchronized (played) {
            bytes = played.toByteArray();
        }
        short[] samples = new short[4410];   // the last 0.1 s
        ByteBuffer.wrap(bytes, bytes.length - 8820, 8820).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        }
        return crossings * 5f;
    }

    @Test
    public void pitchRisesWithTheField() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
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
        int size = played.size();
        waitMs(500);
        assertEquals(size, played.size());
    }
}
