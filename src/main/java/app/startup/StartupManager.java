/*
 * getInstance lazily builds one shared manager. discoverAndInitialize scans the metadata for keys
 * whose value equals the androidx_startup string and records those classes that implement
 * StartupComponent. It then creates each recorded class through doInitialize. doInitialize
 * recurses into dependencies first. It caches each created component in initializedComponents, so
 * each class is created at most once per manager. The initializing set shared across one discovery
 * pass detects cycles.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.talvaren.talvarenParkingEnforcer.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Discovers the startup components listed in the metadata and initializes
 * them, each one after its dependencies.
 */

public final class StartupManager {
  /**
   * The field is volatile, so a thread that sees it non-null in the unlocked check also sees a
   * fully built manager.
   */
  public static volatile StartupManager instance;
  public static final Object lock = new Object();
  public final Context appContext;
  public final HashSet discoveredClasses;
  public final HashMap initializedComponents;

  /**
   * The context is used only on the first call. Later calls return the existing manager whatever
   * they pass.
   */
  public static StartupManager getInstance(Context context) {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new StartupManager(context);
        }
      }
    }

    return instance;
  }

  public final void discoverAndInitialize(Bundle metadata) {
    String startup = appContext.getString(R.string.androidx_startup);
    // With null metadata, nothing is discovered or created.
    if (metadata != null) {
      try {
        HashSet initializing = new HashSet();
        Iterator keys = metadata.keySet().iterator();
        while(keys.hasNext()) {
          String key = (String) keys.next();
          String value = metadata.getString(key, (String)null);
          if (startup.equals(value)) {
            // An unknown class name throws and is wrapped as StartupFailedException. Loaded
            // classes that are not StartupComponent are skipped.
            Class providerClass = Class.forName(key);
            if (StartupComponent.class.isAssignableFrom(providerClass)) {
              this.discoveredClasses.add(providerClass);
            }
          }
        }
        Iterator discovered = this.discoveredClasses.iterator();
        while(discovered.hasNext()) {
          Class initializerClazz = (Class) discovered.next();
          this.doInitialize(initializerClazz, initializing);
        }
      } catch (ClassNotFoundException e) {
        throw new StartupFailedException(e);
      }
    }
  }

  public final Object doInitialize(Class clazz, HashSet initializing) {
    boolean tracing = TracingHelper.isTraceEnabled();
    try {
      if (tracing) {
        Trace.beginSection(clazz.getSimpleName());
      }
      // Example: A depends on B and B depends on A. doInitialize(A) adds A, recurses into B and
      // adds B, then B's dependency A is found still initializing and this throws. The outer
      // call's catch wraps the throw as StartupFailedException.
      if (initializing.contains(clazz)) {
        throw new IllegalStateException("Cannot initialize " + clazz.getName() + ". Cycle detected.");
      } else {
        Object component;
        if (this.initializedComponents.containsKey(clazz)) {
          component = this.initializedComponents.get(clazz);
        } else {
          initializing.add(clazz);

          try {
            // The class needs a no-argument constructor. Any failure here, in dependencies or in
            // create is wrapped as StartupFailedException.
            StartupComponent initializer = (StartupComponent) clazz.getDeclaredConstructor().newInstance();
            List dependencies = initializer.dependencies();
            if (!dependencies.isEmpty()) {
              Iterator dependencyIterator = dependencies.iterator();
              while(dependencyIterator.hasNext()) {
                Class dependency = (Class) dependencyIterator.next();
                if (!this.initializedComponents.containsKey(dependency)) {
                  this.doInitialize(dependency, initializing);
                }
              }
            }

            component = initializer.create(this.appContext);
            // The class leaves the in-progress set only after create succeeds, before it is
            // cached.
            initializing.remove(clazz);
            this.initializedComponents.put(clazz, component);
          } catch (Throwable throwable) {
            throw new StartupFailedException(throwable);
          }
        }

        return component;
      }
    } finally {
      Trace.endSection();
    }

  }

  public StartupManager(Context context) {
    // The application context is stored instead of the caller's, so the shared manager does not
    // hold a shorter-lived context.
    this.appContext = context.getApplicationContext();
    this.discoveredClasses = new HashSet();
    this.initializedComponents = new HashMap();
  }

}
