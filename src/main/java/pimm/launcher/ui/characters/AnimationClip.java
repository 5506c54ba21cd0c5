/*
 * Pairs a pose sampler with an id and a duration, and never hands a null pose to callers.
 */
package pimm.launcher.ui.characters;

import java.util.Objects;

/** Named pose sampler with a nominal duration. */
public record AnimationClip(String id, int nominalDurationMs, Sampler sampler) {

  public AnimationClip {
    if (id == null || id.isBlank()) {
      throw new IllegalArgumentException("Animation id is required");
    }
    // Durations under 100 ms are raised to 100, so 40 becomes 100.
    nominalDurationMs = Math.max(100, nominalDurationMs);
    sampler = Objects.requireNonNull(sampler, "sampler");
  }

  public CharacterRigPose sample(Frame frame) {
    final var pose = sampler.sample(frame);
    // A sampler that returns null yields the neutral pose instead.
    return pose == null ? CharacterRigPose.NEUTRAL : pose;
  }

  @FunctionalInterface
  public interface Sampler {
    CharacterRigPose sample(Frame frame);
  }

  public record Frame(double progress, double cycle, double gazeY) {}
}
