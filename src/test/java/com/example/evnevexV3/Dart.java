/*
 * Boots MainActivity under Robolectric and talks to its Flutter engine through the DartExecutor in
 * place of Dart code. call sends a method call and idles the main looper, so replies posted there
 * land before it returns. listen attaches an Events sink that records every event, and await polls
 * for answers produced on other threads. Reply and Events hold what the plug-ins send back, for
 * the tests to assert on.
 */
package com.example.evnevexV3;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Plays the app's Dart side against MainActivity, started as the app starts. */
public final class Dart {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final DartExecutor executor;

  /** Starts the app on a phone that has NFC. */
  public Dart() {
    // NFC is reported before setup() creates the activity, and StartTest expects isSupported to
    // answer true.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, true);
    // setup() takes the activity through create, start and resume, so the engine and its plug-ins
    // exist when the constructor returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    executor = activity.getFlutterEngine().getDartExecutor();
  }

  /** Calls a method and gives the reply once the main looper has run what was posted. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    executor.invokeMethod(channel, method, arguments, reply);
    // A reply given on another thread may still be missing after this. Callers then wait on
    // answered with await.
    idle();
    return reply;
  }

  public Events listen(String channel) {
    Events events = new Events();
    executor.listen(channel, events);
    return events;
  }

  /** A map as Dart's standard codec delivers one: keys and values in turn. */
  public static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // An odd-length input throws ArrayIndexOutOfBoundsException on the last key, a non-String key
    // throws ClassCastException, and a repeated key keeps its last value. The map is mutable,
    // which charArgs relies on.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, for work that runs on other threads. */
  public static void await(BooleanSupplier condition) {
    // Sets a wall-clock deadline of 20 seconds. Between checks the main looper is idled and the
    // thread sleeps 5 ms, so work on other threads can progress.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static final class Reply implements MethodChannel.Result {
    /**
     * Fields are volatile because answers may be set off the test thread. value is written before
     * answered, so a reader that sees answered true also sees value.
     */
    public volatile boolean answered;
    public volatile boolean notImplemented;
    public volatile Object value;
    public volatile String errorCode;

    @Override
    public void success(Object result) {
      value = result;
      answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
      // Only the code is kept; the message and details are dropped.
      errorCode = code;
      answered = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      answered = true;
    }
  }

  public static final class Events implements EventChannel.EventSink {
    /**
     * CopyOnWriteArrayList lets a test read the list while events are appended from other threads.
     */
    public final List<Object> list = new CopyOnWriteArrayList<>();

    @Override
    public void success(Object event) {
      list.add(event);
    }

    @Override
    public void error(String code, String message, Object details) {
      // An error lands in the same list as its code string, so its position among the events is
      // kept.
      list.add(code);
    }

    @Override
    public void endOfStream() {}
  }
}
