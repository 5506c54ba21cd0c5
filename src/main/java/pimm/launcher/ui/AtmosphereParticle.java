/*
 * A mutable particle in normalized coordinates, where 0..1 spans the area and y grows downward. It
 * moves by simple Euler steps and fades in and out over its lifetime. It respawns just below the
 * bottom edge once it expires or drifts out of bounds.
 */
package pimm.launcher.ui;

import java.util.Random;

final class AtmosphereParticle {
    enum Kind {
        MAGIC,
        SPARK,
        STEAM,
        SMOKE
    }

    double x;
    double y;
    double velocityX;
    double velocityY;
    double accelerationX;
    double accelerationY;
    double ageSeconds;
    double lifetimeSeconds;
    double opacity;
    double scale;
    double rotation;
    double angularVelocity;
    double size;
    double seed;
    Kind kind;

    AtmosphereParticle(Random random, Kind kind, boolean initial) {
        reset(random, kind, initial);
    }

    void update(double deltaSeconds, Random random) {
        // The step is clamped to 0..0.1 s, so a 0.25 s stall advances only 0.1 s and particles
        // don't leap.
        double dt = Math.max(0.0, Math.min(0.1, deltaSeconds));
        ageSeconds += dt;
        velocityX += accelerationX * dt;
        velocityY += accelerationY * dt;
        x += velocityX * dt;
        y += velocityY * dt;
        rotation = (rotation + angularVelocity * dt) % 360.0;

        double life = Math.min(1.0, ageSeconds / Math.max(0.001, lifetimeSeconds));
        // Opacity rises from 0 to 1 at half life and falls back to 0; for example, life 0.5 gives
        // sin(π/2) = 1. Scale grows from 0.72 to 1.27 over the lifetime.
        opacity = Math.max(0.0, Math.sin(Math.PI * life));
        scale = 0.72 + life * 0.55;

        if (ageSeconds >= lifetimeSeconds || y < -0.12 || x < -0.12 || x > 1.12) {
            reset(random, kind, false);
        }
    }

    private void reset(Random random, Kind requestedKind, boolean initial) {
        kind = requestedKind == null ? Kind.MAGIC : requestedKind;
        x = random.nextDouble();
        // Initial particles are spread over the whole area. Respawns start at 1.02–1.10, just
        // below view, and rise because velocityY is negative.
        y = initial ? random.nextDouble() : 1.02 + random.nextDouble() * 0.08;
        velocityX = (random.nextDouble() - 0.5) * 0.012;
        velocityY = -(0.035 + random.nextDouble() * 0.075);
        accelerationX = (random.nextDouble() - 0.5) * 0.0025;
        accelerationY = kind == Kind.SPARK ? 0.012 : -(0.001 + random.nextDouble() * 0.002);
        // An initial age of at most 4 s stays below the 4.5 s minimum lifetime, so staggered
        // particles start mid-life rather than all expiring together.
        ageSeconds = initial ? random.nextDouble() * 4.0 : 0.0;
        lifetimeSeconds = 4.5 + random.nextDouble() * 5.5;
        opacity = initial ? 0.5 : 0.0;
        scale = 0.72;
        rotation = random.nextDouble() * 360.0;
        angularVelocity = (random.nextDouble() - 0.5) * 90.0;
        size = 1.2 + random.nextDouble() * 3.0;
        seed = random.nextDouble() * Math.PI * 2.0;
    }
}
