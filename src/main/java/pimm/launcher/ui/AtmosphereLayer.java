/*
 * Names the atmosphere layers that can be switched on or off independently.
 */
package pimm.launcher.ui;

enum AtmosphereLayer {
    AMBIENT_GLOW,
    MACHINERY,
    PORTAL,
    CRYSTALS,
    PARTICLES,
    PROGRESS
}
