/*
 * Checked exception for modpack failures, carrying a message and optionally a cause, with no state
 * of its own.
 */
package pimm.launcher.modpack;

import java.io.IOException;

public final class ModpackTransientException extends IOException {
  public ModpackTransientException(final String message) {
    super(message);
  }

  public ModpackTransientException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
