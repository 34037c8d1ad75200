/*
 * Drives one running ink_well sketch from JUnit. It starts the sketch in present mode, then posts
 * key events and polls sketch fields until the expected change shows up, or fails after 60
 * seconds. Any work that must touch sketch state is queued through AnimationThread, which is
 * registered as the sketch's "pre" hook, and the caller blocks until it finishes. The numbered
 * tests build on each other's effects: the piece is started before the fade is checked. The
 * unnumbered tests check the Ramp, splitBezier, Segment and Body rules directly, reading private
 * fields by reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;

// One sketch runs for the whole class, started as main() starts it; the jobs' tests run in order.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ink_wellTest
{
  /**
   * Shared by every test and assigned once in start().
   */
  static ink_well sketch;
  static AnimationThread animation = new AnimationThread();

  // runs tasks on the sketch's animation thread, before its next draw()
  public static class AnimationThread
  {
    /**
     * A concurrent queue, because the test thread adds tasks while the animation thread polls
     * them.
     */
    ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

    /**
     * Processing calls this before each draw() once it is registered as "pre", so queued tasks
     * never run in the middle of a frame.
     */
    public void pre()
    {
      FutureTask<?> t;
      while ((t = tasks.poll()) != null)
      {
        t.run();
      }
    }

    <T> T call(Callable<T> c) throws Exception
    {
      // get() waits at most 30 seconds and throws a TimeoutException if the sketch stops drawing.
      // An exception thrown by the callable comes back wrapped in an ExecutionException.
      FutureTask<T> t = new FutureTask<T>(c);
      tasks.add(t);
      return t.get(30, TimeUnit.SECONDS);
    }
  }

  @BeforeAll
  static void start()
  {
    sketch = new ink_well();
    // runSketch returns while the sketch is still starting on its own thread, which is why the
    // wait follows.
    PApplet.runSketch(new String[] { "--present", "--window-color=#000000", "--hide-stop", "ink_well" }, sketch);
    // A frameCount above 1 means setup() is done and at least one draw() has completed.
    waitFor(() -> sketch.frameCount > 1, "setup() and a first frame");
    // The hook is registered only after the first frame, so animation.call can be used only once
    // start() has returned.
    sketch.registerMethod("pre", animation);
  }

  static void waitFor(BooleanSupplier done, String what)
  {
    // Checks every 20 ms, and the assertion fails the test once the 60-second deadline has passed.
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  static void press(char key, int keyCode)
  {
    // postEvent only queues the key, so its effect is seen later on the animation thread. Callers
    // therefore wait for the result instead of checking it at once.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
  }

  static Object field(Object o, String name) throws Exception
  {
    // getDeclaredField searches only the object's own class, not its superclasses.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  // jobs

  @Test
  @Order(1)
  void startReadsPreferencesAndShowsRestingRunes() throws Exception
  {
    assertEquals(4, sketch.bodies.length);
    assertTrue(sketch.kRotate90);
    assertNotNull(sketch.titleFont);
    waitFor(() -> sketch.frameCount > 5, "frames");
    for (ink_well.Body b : sketch.bodies)
    {
      // At rest each creature has zero length, with its start and end at the same position.
      assertEquals(b.startPos, b.endPos);
      assertTrue((Boolean) field(b, "resting"));
      assertTrue(((ink_well.Rune) field(b, "restRune")).isShowing());
    }
  }

  @Test
  @Order(2)
  void keyITogglesInstructions()
  {
    press('i', 73);
    waitFor(() -> sketch.kShowInstructions, "instructions on");
    press('i', 73);
    waitFor(() -> !sketch.kShowInstructions, "instructions off");
  }

  @Test
  @Order(3)
  void spacebarBeginsThePieceAndCreaturesMove()
  {
    press(' ', 32);
    waitFor(() -> sketch.kActive, "the piece to begin");
    // Saved so the second press can be shown to restart the timer, not just leave it unchanged.
    float started = sketch.kActiveStartTime;
    assertTrue(started > 0);

    // a woken creature grows from its rest point at the body's start
    waitFor(() -> {
      for (ink_well.Body b : sketch.bodies)
      {
        // Passes, for example, for a body whose startPos is still 0 while its endPos has grown
        // past 1.0.
        if (b.endPos > b.startPos + 1.0f && b.startPos == 0.0f)
        {
          return true;
        }
      }
      return false;
    }, "a creature to wake and grow");

    press(' ', 32);
    waitFor(() -> sketch.kActiveStartTime > started, "the timer to restart");
  }

  @Test
  @Order(4)
  void backgroundAndCreaturesFadeAfterDuration() throws Exception
  {
    // Shortening the piece to half a second lets the fade begin well within the wait limit.
    sketch.kPieceTimeInSeconds = 0.5f;
    waitFor(() -> sketch.bgFade < 0.9f, "the background to fade");
    ink_well.Segment s = sketch.bodies[0].segments.get(0);
    int now = (Integer) field(s, "segmentColor");
    int original = (Integer) field(s, "originalColor");
    assertTrue(sketch.brightness(now) < sketch.brightness(original));
  }

  @Test
  @Order(5)
  void keySSavesScreenshot() throws Exception
  {
    File dir = new File(sketch.sketchPath("screenshots"));
    // Files already present are recorded so that only the new screenshot is matched.
    List<String> before = dir.exists() ? Arrays.asList(dir.list()) : new ArrayList<String>();
    // A one-element array lets the lambda hand the found file back to the test.
    File[] shot = new File[1];
    press('s', 83);
    waitFor(() -> {
      for (File f : dir.exists() ? dir.listFiles() : new File[0])
      {
        // A length above 8 bytes means the writer has at least started filling the file.
        if (!before.contains(f.getName()) && f.getName().startsWith("ink-well-screenshot-") && f.length() > 8)
        {
          shot[0] = f;
          return true;
        }
      }
      return false;
    }, "a screenshot");
    // The pause gives the writer time to finish before the header is read.
    Thread.sleep(1000);
    byte[] head = Files.readAllBytes(shot[0].toPath());
    shot[0].delete();
    // The folder is removed only when it held no files before the test.
    if (before.isEmpty())
    {
      dir.delete();
    }
    // Bytes 1 to 3 of a PNG file's signature spell "PNG".
    assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
  }

  @Test
  @Order(6)
  void preferencesFileInWorkingDirectoryIsRead() throws Exception
  {
    File data = new File(sketch.sketchPath("data"));
    File prefs = new File(data, "ink_well_preferences.txt");
    boolean existed = data.exists();
    // Any existing preferences file is kept in memory so the finally block can put it back.
    byte[] users = prefs.exists() ? Files.readAllBytes(prefs.toPath()) : null;
    data.mkdirs();
    Files.write(prefs.toPath(), "creatureCount=3\ncreatureSpacing=120.5\nduration=5\nscreenRotate=false\n".getBytes("UTF-8"));
    try
    {
      // Loading runs on the animation thread so the settings never change halfway through a
      // draw().
      animation.call(() -> {
        sketch.loadPreferences();
        return null;
      });
      assertEquals(3, sketch.kBodyCount);
      assertEquals(120.5f, sketch.kBodySpacing);
      assertEquals(5.0f, sketch.kPieceTimeInSeconds);
      assertFalse(sketch.kRotate90);
    }
    finally
    {
      prefs.delete();
      if (users != null)
      {
        Files.write(prefs.toPath(), users);
      }
      if (!existed)
      {
        data.delete();
      }
    }
  }

  // rules the jobs rest on

  @Test
  void rampSetValueAndReachingItsEnd() throws Exception
  {
    ink_well.Ramp r = sketch.new Ramp();
    r.setValue(3.0f);
    assertEquals(3.0f, r.value);
    assertTrue(r.isFinished());
    assertEquals(3.0f, r.update());

    // The ramp lasts 50 ms, so after the 100 ms sleep update() returns the end value.
    r.rampToValueOverDuration(10.0f, 50.0f);
    assertFalse(r.isFinished());
    Thread.sleep(100);
    assertEquals(10.0f, r.update());
    assertTrue(r.isFinished());
    assertFalse(r.isRunning());
  }

  @Test
  void rampPhaseStaysWithinZeroAndOneInEveryMode() throws Exception
  {
    ink_well.Ramp[] ramps = new ink_well.Ramp[ink_well.RampMode.values().length];
    for (int i = 0; i < ramps.length; ++i)
    {
      ramps[i] = sketch.new Ramp();
      ramps[i].mode = ink_well.RampMode.values()[i];
      ramps[i].sCurvePower = 6;
      ramps[i].rampToValueOverDuration(1.0f, 40.0f);
    }
    // Sampling for 150 ms covers each 40 ms ramp before, during and after its end.
    long end = System.currentTimeMillis() + 150;
    while (System.currentTimeMillis() < end)
    {
      for (ink_well.Ramp r : ramps)
      {
        float n = r.normalizedPhase();
        assertTrue(n >= 0.0f && n <= 1.0f, r.mode + " phase " + n);
      }
      Thread.sleep(5);
    }
  }

  @Test
  void rampValuesCarryOverByIndex()
  {
    ink_well.Ramp r = sketch.new Ramp();
    r.setValues(new float[] { 1.0f, 2.0f });
    r.rampToValuesOverDuration(new float[] { 5.0f, 6.0f, 7.0f }, 10000.0f);
    // Values carry over by index: the first two keep 1 and 2, and the new third slot starts at 0.
    assertArrayEquals(new float[] { 1.0f, 2.0f, 0.0f }, r.valueArray);
  }

  @Test
  void splitBezier()
  {
    float[] p = { 0, 0, 10, 40, 60, -20, 100, 0 };
    // A split at t = 1 returns the input array itself.
    assertSame(p, sketch.splitBezier(p, 1.0f));
    // When t0 is greater than t1, the result is all zeros.
    assertArrayEquals(new float[8], sketch.splitBezier(p, 0.6f, 0.3f));

    float[] first = sketch.splitBezier(p, 0.3f);
    // The first part of the split ends at the curve's point at t.
    assertEquals(sketch.bezierPoint(p[0], p[2], p[4], p[6], 0.3f), first[6], 1e-4f);
    assertEquals(sketch.bezierPoint(p[1], p[3], p[5], p[7], 0.3f), first[7], 1e-4f);

    // the span from t0 to t1 runs backwards, from t1 to t0
    float[] span = sketch.splitBezier(p, 0.25f, 0.5f);
    assertEquals(sketch.bezierPoint(p[0], p[2], p[4], p[6], 0.5f), span[0], 1e-4f);
    assertEquals(sketch.bezierPoint(p[0], p[2], p[4], p[6], 0.25f), span[6], 1e-4f);
    assertEquals(sketch.bezierPoint(p[1], p[3], p[5], p[7], 0.25f), span[7], 1e-4f);
  }

  @Test
  void segmentUpdateRangeAndPhaseClamping()
  {
    ink_well.Segment s = sketch.new Segment(50.0f, new PVector(0, 0), new PVector(1, 0), 0);
    s.bodyPosition = 100.0f;
    // The segment covers body positions 100 to 150, so the range 151 to 200 and the range 0 to 99
    // both miss it.
    assertFalse(s.update(151.0f, 200.0f));
    assertFalse(s.update(0.0f, 99.0f));

    // For the range 110 to 200, the start phase is (110 − 100) / 50 = 0.2 and the end phase is
    // clamped to 1.
    assertTrue(s.update(110.0f, 200.0f));
    assertEquals(0.2f, s.segmentStartPhase, 1e-5f);
    assertEquals(1.0f, s.segmentEndPhase);
  }

  @Test
  void bodyPointAtPhaseAndResting() throws Exception
  {
    ink_well.Body b = animation.call(() -> sketch.new Body(10, sketch.color(100, 100, 150)));
    assertNull(b.pointAtPhase(-0.1f));
    // A phase must lie in [0, 1) to give a point; 1.0 itself returns null.
    assertNull(b.pointAtPhase(1.0f));
    assertNull(b.pointAtPhase(1.5f));
    assertEquals(0.0f, b.pointAtPhase(0.0f).dist(new PVector(0, 0)), 1e-4f);

    animation.call(() -> {
      b.startPos = 20.0f;
      b.endPos = 60.0f;
      // Setting resting to false and then to true makes both ends ramp to their midpoint, (20 +
      // 60) / 2 = 40.
      b.setResting(false);
      b.setResting(true);
      return null;
    });
    assertEquals(40.0f, ((ink_well.Ramp) field(b, "startPosRamp")).endValue());
    assertEquals(40.0f, ((ink_well.Ramp) field(b, "endPosRamp")).endValue());
    assertEquals(0.0f, ((PVector) field(b, "restPoint")).dist(b.pointAtPhase(40.0f / b.totalLength)), 1e-4f);
  }
}
