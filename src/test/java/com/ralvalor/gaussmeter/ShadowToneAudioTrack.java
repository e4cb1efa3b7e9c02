package com.ralvalor.gaussmeter;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** write(short[]) reaches ShadowAudioTrack's data listeners as 16-bit little-endian bytes, blocking as long as they play. */
@Implements(AudioTrack.class)
public class ShadowToneAudioTrack extends ShadowAudioTrack {
  @RealObject AudioTrack track;

  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    byte[] bytes = new byte[sizeInShorts * 2];
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
    int r = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
    if (r < 0) return r;
    if (isBlocking) { // a real stream takes as long as the samples last
      try { Thread.sleep(sizeInShorts * 1000L / track.getSampleRate() / Math.max(1, track.getChannelCount())); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    return sizeInShorts;
  }
}
