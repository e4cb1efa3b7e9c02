package com.ralvalor.gaussmeter;

import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Runs MainActivity under Robolectric and plays a script (args[0] or -Dgauss.script); tests share its helpers. */
public class GaugeHost {
  /** Base for tests: Robolectric with the host's shadows; stops the app after each test. */
  @RunWith(RobolectricTestRunner.class)
  @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowGaugeSurfaceView.class, ShadowToneAudioTrack.class},
      instrumentedPackages = "com.ralvalor.gaussmeter")
  public abstract static class Base {
    /** Each test is a new process: the app's static state starts afresh. */
    @Before public void newProcess() {
      MainActivity.consentStatus = -1;
      MainActivity.consentInfoReady = MainActivity.adsRequested = MainActivity.adLoaded = MainActivity.adAttached = false;
    }

    @After public void stopApp() { stop(); field = null; realTime = false; }
  }

  public static class Script extends Base {
    @Test public void run() throws Exception {
      String file = System.getProperty("gauss.script");
      Assume.assumeTrue(file != null);
      play(Files.readAllLines(Path.of(file)));
    }
  }

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("gauss.script", args[0]);
    if (System.getProperty("gauss.script") == null) System.setProperty("gauss.script", "example.script");
    if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false");
    }
    Result r = JUnitCore.runClasses(Script.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric's threads would keep the JVM alive
  }

  static ActivityController<MainActivity> controller;
  static MainActivity activity;
  static SensorManager sensorManager;
  static Sensor sensor;
  static float[] field; // null: the sensor delivers nothing yet
  static boolean realTime; // the start's steps last as long as they say, as the tone plays in real time
  static final ByteArrayOutputStream tone = new ByteArrayOutputStream(); // samples written, 16-bit little-endian
  static volatile AudioTrack toneTrack;
  private static long downTime;

  /** Real time: the app's package, this one included, sees Robolectric's clock. */
  @DoNotInstrument
  static class RealClock {
    static long millis() { return System.nanoTime() / 1_000_000; }
  }

  /** Adds a magnetic sensor if missing and starts MainActivity up to onResume. */
  static ActivityController<MainActivity> start() {
    sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    if (sensor == null) {
      sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
      shadowOf(sensor).setName("Host magnetometer");
      shadowOf(sensor).setMaximumRange(4900);
      ReflectionHelpers.setField(sensor, "mResolution", 0.15f); // µT, as a phone's magnetometer
      shadowOf(sensorManager).addSensor(sensor);
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    waitMs(50);
    return controller;
  }

  /** Pauses, stops and destroys the activity; its draw thread ends. */
  static void stop() {
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    controller = null;
    activity = null;
  }

  /** A new activity, same app (preferences, clipboard) and same field. */
  static void restart() {
    stop();
    start();
  }

  /** The field in µT that the sensor reports from now on. */
  static void field(float x, float y, float z) { field = new float[] {x, y, z}; }

  /** Advances the clock by ms in 25 ms steps, sending the field (once one is set) after each. */
  static void step(long ms) {
    long begin = RealClock.millis();
    for (long t = 0; t < ms; t += 25) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(25, ms - t)));
      if (field != null) shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
          .setValues(field.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
      long ahead = begin + Math.min(t + 25, ms) - RealClock.millis();
      if (realTime && ahead > 0) {
        try { Thread.sleep(ahead); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      }
    }
  }

  /** step(ms), then lets the draw thread post two frames (at most 1 s real time), so statusText is fresh. */
  static void waitMs(long ms) {
    step(ms);
    long f = ShadowGaugeSurfaceView.frames();
    try {
      for (int i = 0; i < 200 && ShadowGaugeSurfaceView.frames() < f + 2; i++) Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Dispatches a touch event to gaugeView; xy holds x, y (view pixels) of pointers 0, 1, ... */
  static void touch(int action, float... xy) {
    int n = xy.length / 2;
    PointerProperties[] pp = new PointerProperties[n];
    PointerCoords[] pc = new PointerCoords[n];
    for (int i = 0; i < n; i++) {
      (pp[i] = new PointerProperties()).id = i;
      pp[i].toolType = TOOL_TYPE_FINGER;
      (pc[i] = new PointerCoords()).x = xy[2 * i];
      pc[i].y = xy[2 * i + 1];
      pc[i].pressure = pc[i].size = 1;
    }
    long now = SystemClock.uptimeMillis();
    if (action == ACTION_DOWN) downTime = now;
    MotionEvent e = obtain(downTime, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    activity.gaugeView.dispatchTouchEvent(e);
    e.recycle();
  }

  /** count ACTION_MOVEs 20 ms apart, pointers interpolated from -> to. */
  static void moves(float[] from, float[] to, int count) {
    for (int k = 1; k <= count; k++) {
      float[] xy = new float[from.length];
      for (int i = 0; i < xy.length; i++) xy[i] = from[i] + (to[i] - from[i]) * k / count;
      touch(ACTION_MOVE, xy);
      waitMs(20); // the draw loop sees each position
    }
  }

  static void tap(float x, float y) { hold(x, y, 50); }

  /** Taps the middle of the button whose top left corner is at left, top. */
  static void press(float left, float top) { tap(left + activity.buttonWidth / 2, top + activity.buttonHeight / 2); }

  /** Opens the settings menu, picks main row `row` and option `option` of its submenu at subX, subY, closes it. */
  static void choose(int row, float subX, float subY, int option) {
    MainActivity a = activity;
    press(a.gaugeX, a.gaugeY);
    waitMs(600);
    tap(a.mainMenuX + a.mainMenuWidth / 2, a.mainMenuY - a.menuItemHeight * (7.5f - row));
    waitMs(100);
    tap(subX + a.menuItemHeight, subY + a.menuItemHeight * (option + 0.5f));
    tap(a.canvasWidth / 2, 10); // outside the panel: the menu closes
    waitMs(600);
  }

  static void hold(float x, float y, long ms) {
    touch(ACTION_DOWN, x, y);
    step(ms);
    touch(ACTION_UP, x, y);
    waitMs(50);
  }

  static void drag(float x1, float y1, float x2, float y2) {
    touch(ACTION_DOWN, x1, y1);
    moves(new float[] {x1, y1}, new float[] {x2, y2}, 10);
    step(20);
    touch(ACTION_UP, x2, y2);
    waitMs(50);
  }

  static void pinch(float ax, float ay, float bx, float by, float ax2, float ay2, float bx2, float by2) {
    int second = 1 << ACTION_POINTER_INDEX_SHIFT;
    touch(ACTION_DOWN, ax, ay);
    step(20);
    touch(ACTION_POINTER_DOWN | second, ax, ay, bx, by);
    moves(new float[] {ax, ay, bx, by}, new float[] {ax2, ay2, bx2, by2}, 10);
    step(20);
    touch(ACTION_POINTER_UP | second, ax2, ay2, bx2, by2);
    step(20);
    touch(ACTION_UP, ax2, ay2);
    waitMs(50);
  }

  static Dialog openDialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    if (d == null || !d.isShowing()) throw new AssertionError("no open dialog");
    return d;
  }

  /** Types text into the latest dialog's EditText and presses its positive button. */
  static void type(String text) {
    Dialog d = openDialog();
    views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(text);
    d.findViewById(android.R.id.button1).performClick();
    waitMs(50);
  }

  /** Clicks the open dialog's view whose text is text: a button or a link. */
  static void press(String text) {
    for (TextView t : views(openDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
      if (t.isShown() && t.getText().toString().equals(text)) {
        t.performClick();
        waitMs(50);
        return;
      }
    }
    throw new AssertionError("no \"" + text + "\" in the open dialog");
  }

  /** The back key, pressed and released on the open dialog. */
  static void back() {
    Dialog d = openDialog();
    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    waitMs(50);
  }

  /** Collects the tone samples that the app writes from now on. */
  static void listenToTone() {
    tone.reset();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      toneTrack = track;
      tone.write(data, 0, data.length);
    });
  }

  /** The pitch in Hz of the last 0.1 s written (44100 Hz mono), from its zero crossings. */
  static float pitch() {
    byte[] bytes = tone.toByteArray();
    short[] samples = new short[Math.min(4410, bytes.length / 2)];
    ByteBuffer.wrap(bytes, bytes.length - 2 * samples.length, 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    int crossings = 0;
    for (int i = 1; i < samples.length; i++) {
      if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
    }
    return crossings * 44100f / 2 / Math.max(1, samples.length);
  }

  /** Saves the latest frame of the surface as PNG, with the activity's other views (the ad banner) drawn over it. */
  static void screen(String file) throws IOException {
    Bitmap b = Objects.requireNonNull(ShadowGaugeSurfaceView.lastFrame(), "no frame drawn yet").copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(b);
    int[] origin = new int[2], at = new int[2];
    activity.gaugeView.getLocationInWindow(origin);
    ViewGroup parent = (ViewGroup) activity.gaugeView.getParent();
    for (int i = 0; i < parent.getChildCount(); i++) {
      View v = parent.getChildAt(i);
      if (v == activity.gaugeView || !v.isShown()) continue;
      v.getLocationInWindow(at);
      canvas.save();
      canvas.translate(at[0] - origin[0], at[1] - origin[1]);
      v.draw(canvas);
      canvas.restore();
    }
    File f = new File(file).getAbsoluteFile();
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
  }

  static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), type, out);
    return out;
  }

  /** A dialog's visible texts (title, message, custom views, buttons) joined by " | ". */
  static String dialogText(Dialog d) {
    StringJoiner s = new StringJoiner(" | ");
    for (TextView t : views(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
      if (t.isShown() && t.getText().length() > 0) s.add(t.getText());
    }
    return s.toString();
  }

  static String clipboard() {
    ClipData c = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip();
    return c == null || c.getItemCount() == 0 ? null : String.valueOf(c.getItemAt(0).coerceToText(RuntimeEnvironment.getApplication()));
  }

  /** Starts the app and runs script lines, printing each step and what it changed. */
  static void play(List<String> lines) throws Exception {
    String readout = null, clip = null; // what start() shows is reported after the first step
    Toast toast = null;
    Dialog dialog = null;
    int toneSize = 0;
    boolean toneOn = false;
    realTime = true;
    listenToTone();
    start();
    for (String line : lines) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] w = line.split("\\s+");
      float[] n = new float[9];
      if (!w[0].matches("type|press|screen")) for (int i = 1; i < w.length; i++) n[i] = Float.parseFloat(w[i]);
      System.out.println("> " + line);
      switch (w[0]) {
        case "field" -> field(n[1], n[2], n[3]);
        case "wait" -> waitMs((long) n[1]);
        case "tap" -> tap(n[1], n[2]);
        case "hold" -> hold(n[1], n[2], (long) n[3]);
        case "drag" -> drag(n[1], n[2], n[3], n[4]);
        case "pinch" -> pinch(n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8]);
        case "type" -> type(line.substring(4).trim());
        case "press" -> press(line.substring(5).trim());
        case "back" -> back();
        case "screen" -> screen(w[1]);
        case "restart" -> restart();
        default -> throw new IllegalArgumentException("unknown step: " + line);
      }
      if (activity.statusText != null && !activity.statusText.equals(readout)) {
        System.out.println("  readout: " + (readout = activity.statusText).replace("\n", " | "));
      }
      if (ShadowToast.getLatestToast() != toast) {
        toast = ShadowToast.getLatestToast();
        System.out.println("  toast: " + String.valueOf(ShadowToast.getTextOfLatestToast()).replace("\n", " | "));
      }
      String c = clipboard();
      if (c != null && !c.equals(clip)) System.out.println("  clipboard: " + (clip = c).replace("\n", " | "));
      Dialog d = ShadowDialog.getLatestDialog();
      if (d != dialog && d != null && d.isShowing()) System.out.println("  dialog: " + dialogText(d).replace("\n", " / "));
      dialog = d;
      for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
        System.out.println("  opened: " + (i.getData() != null ? i.getDataString() : i));
      }
      AudioTrack t = toneTrack;
      boolean playing = t != null && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
      int size = tone.size(); // one reading, so samples written meanwhile count for the next step
      if (playing && size > toneSize) {
        System.out.println("  tone: " + Math.round(pitch()) + " Hz");
        toneOn = true;
      } else if (toneOn && !playing) {
        System.out.println("  tone: off");
        toneOn = false;
      }
      toneSize = size;
    }
  }
}
