/*
 * Checked exception for refusing to trust a modpack; as an IOException it travels through ordinary
 * I/O error paths.
 */
package pimm.launcher.modpack;

import java.io.IOException;

/**
 * Однозначный отказ в доверии к модпаку.
 */
public final class ModpackIntegrityException extends IOException {
    public ModpackIntegrityException(String message) {
        super(message);
    }

    public ModpackIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
