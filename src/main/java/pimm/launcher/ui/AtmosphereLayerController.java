/*
 * Tracks which atmosphere layers are switched on, starting with all of them, under the instance
 * lock so toggles and queries from different threads see one consistent set.
 */
package pimm.launcher.ui;

import java.util.EnumSet;

final class AtmosphereLayerController {
    private final EnumSet<AtmosphereLayer> enabled = EnumSet.allOf(AtmosphereLayer.class);

    synchronized void setEnabled(AtmosphereLayer layer, boolean value) {
        // A null layer is ignored rather than stored.
        if (layer == null) return;
        if (value) {
            enabled.add(layer);
        } else {
            enabled.remove(layer);
        }
    }

    synchronized boolean isEnabled(AtmosphereLayer layer) {
        return enabled.contains(layer);
    }

    synchronized int activeCount() {
        return enabled.size();
    }
}
