/*
 * A Robolectric shadow that gives a SurfaceView a holder drawing into ARGB bitmaps of the view's
 * size, so tests can read rendered frames. getHolder lazily makes one Holder per shadow.
 * lockCanvas returns a canvas on the back bitmap, and unlockCanvasAndPost swaps that bitmap with
 * the static lastFrame under the class lock and counts the frame. lastFrame() copies under the
 * same lock, and the static state is shared by every shadowed view.
 */
package com.ralvalor.gaussmeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowSurfaceView;

/** SurfaceView whose holder draws into bitmaps of the view's size: valid once attached, ~60 frames/s. */
@Implements(SurfaceView.class)
public class ShadowGaugeSurfaceView extends ShadowSurfaceView {
  private static Bitmap lastFrame;
  private static volatile long frames;
  @RealObject SurfaceView realView;
  private Holder holder;

  /** A copy of the latest posted frame, or null. */
  static synchronized Bitmap lastFrame() {
    return lastFrame == null ? null : lastFrame.copy(Bitmap.Config.ARGB_8888, false);
  }

  /** How many frames were posted so far. */
  static long frames() { return frames; }

  @Implementation @Override
  protected synchronized SurfaceHolder getHolder() {
    if (holder == null) holder = new Holder();
    return holder;
  }

  @DoNotInstrument // for a real System.nanoTime
  class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Surface surface = new Surface() {
      @Override public boolean isValid() { return realView.isAttachedToWindow(); }
    };
    private Bitmap back;
    private long posted;

    @Override public Surface getSurface() { return surface; }

    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }

    @Override public Canvas lockCanvas() {
      int w = realView.getWidth(), h = realView.getHeight();
      // Before layout the size is zero and no bitmap can be made, so the caller gets null instead
      // of a canvas.
      if (w <= 0 || h <= 0) return null;
      if (back == null || back.getWidth() != w || back.getHeight() != h) {
        back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }
      return new Canvas(back);
    }

    @Override public void unlockCanvasAndPost(Canvas canvas) {
      synchronized (ShadowGaugeSurfaceView.class) { // swap buffers
        Bitmap shown = lastFrame;
        lastFrame = back;
        back = shown;
        frames++;
      }
      // Sleeps out the rest of a 16 ms frame since the previous post: if drawing took 5 ms, left
      // is 11 ms. On the first post, posted is 0, so left is negative and there is no sleep.
      long left = 16_000_000 - (System.nanoTime() - posted);
      try { if (left > 0) Thread.sleep(left / 1_000_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      posted = System.nanoTime();
    }
  }
}
