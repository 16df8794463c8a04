/*
 * Returns Trace.isEnabled, true while system tracing is being recorded.
 */
package app.startup;

import android.os.Trace;

/**
 * Whether system tracing is on.
 */
public final class TracingHelper {
  public static boolean isTraceEnabled() {
    return Trace.isEnabled();
  }
}
