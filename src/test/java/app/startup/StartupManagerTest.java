/*
 * Checks StartupManager against small components: Scheduler depends on Clock, while Ping and Pong
 * depend on each other. Each metadata entry names a component class and marks it with a value.
 * Only entries whose value is androidx.startup are expected to be initialized.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {

  /**
   * Records create calls in order. It is static so component instances made by the manager can
   * reach it, and it is cleared before each test.
   */
  static final List<String> created = new ArrayList<String>();

  public static class Clock implements StartupComponent<String> {
    public String create(Context context) {
      created.add("Clock");
      return "clock";
    }

    public List<Class<? extends StartupComponent<?>>> dependencies() {
      return Collections.emptyList();
    }
  }

  public static class Scheduler implements StartupComponent<String> {
    public String create(Context context) {
      created.add("Scheduler");
      return "scheduler";
    }

    public List<Class<? extends StartupComponent<?>>> dependencies() {
      return Collections.<Class<? extends StartupComponent<?>>>singletonList(Clock.class);
    }
  }

  public static class Ping implements StartupComponent<String> {
    public String create(Context context) {
      return "ping";
    }

    public List<Class<? extends StartupComponent<?>>> dependencies() {
      return Collections.<Class<? extends StartupComponent<?>>>singletonList(Pong.class);
    }
  }

  /**
   * Pong inherits Ping's create and overrides only its dependencies, which closes the Ping-Pong
   * cycle.
   */
  public static class Pong extends Ping {
    public List<Class<? extends StartupComponent<?>>> dependencies() {
      return Collections.<Class<? extends StartupComponent<?>>>singletonList(Ping.class);
    }
  }

  /**
   * Takes name, value pairs; an odd count reads past the array end and throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Bundle metadata(String... namesAndValues) {
    Bundle metadata = new Bundle();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      metadata.putString(namesAndValues[i], namesAndValues[i + 1]);
    }
    return metadata;
  }

  @Before
  public void freshManager() {
    // The manager is a singleton, so this field is cleared to keep one test's initialized
    // components out of the next.
    StartupManager.instance = null;
    created.clear();
  }

  @Test
  public void componentsAreCreatedOnceAfterTheirDependencies() {
    StartupManager manager = StartupManager.getInstance(RuntimeEnvironment.getApplication());
    // Ping is marked other, so it never pulls in the cycle. Scheduler is listed before Clock, yet
    // Clock is created first because Scheduler depends on it.
    manager.discoverAndInitialize(metadata(Scheduler.class.getName(), "androidx.startup",
        Clock.class.getName(), "androidx.startup", Ping.class.getName(), "other"));
    assertEquals(List.of("Clock", "Scheduler"), created);
    // A second doInitialize on Clock returns the stored instance without calling create, so
    // created still has two entries.
    assertSame(manager.initializedComponents.get(Clock.class), manager.doInitialize(Clock.class, new HashSet()));
    assertEquals(2, created.size());
  }

  @Test
  public void cycleAndUnknownClassFail() {
    StartupManager manager = StartupManager.getInstance(RuntimeEnvironment.getApplication());
    StartupFailedException cycle = assertThrows(StartupFailedException.class,
        () -> manager.discoverAndInitialize(metadata(Ping.class.getName(), "androidx.startup")));
    // The IllegalStateException for the cycle sits two causes deep inside the thrown exception.
    assertEquals(IllegalStateException.class, cycle.getCause().getCause().getClass());

    // Cleared again so the unknown-class run starts from a new manager.
    StartupManager.instance = null;
    StartupFailedException unknown = assertThrows(StartupFailedException.class,
        () -> StartupManager.getInstance(RuntimeEnvironment.getApplication())
            .discoverAndInitialize(metadata("app.startup.Missing", "androidx.startup")));
    // Here the ClassNotFoundException is the direct cause.
    assertEquals(ClassNotFoundException.class, unknown.getCause().getClass());
  }
}
