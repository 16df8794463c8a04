/*
 * Unchecked, so startup failures propagate without throws clauses; getCause gives the original
 * error.
 */
package app.startup;

/**
 * Thrown when a startup component cannot be initialized; wraps the cause.
 */
public final class StartupFailedException extends RuntimeException {
  public StartupFailedException(Throwable cause) {
    super(cause);
  }
}
