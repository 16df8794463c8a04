/*
 * Declares how to build one startup value from a context and which components must exist before
 * it.
 */
package app.startup;

import android.content.Context;

import java.util.List;

/**
 * A component that StartupManager creates once, after the components it depends on.
 */
public interface StartupComponent<T> {
  T create(Context context);

  /** The StartupComponent classes to initialize first. */
  List<Class<? extends StartupComponent<?>>> dependencies();
}
