/*
 * Builds an immutable map from clip id to AnimationClip, where each clip is a lambda that turns a
 * Frame into a CharacterRigPose through shared helpers. defaults registers the built-in clips,
 * some also under alias ids that reuse the same sampler and duration. It then lets clips loaded
 * from the keyframe resource replace any id. Samplers read only the frame, so one clip can serve
 * many timelines at once. find resolves null or unknown ids to the idle clip.
 */
package pimm.launcher.ui.characters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Pure skeletal pose recipes; all state stays in the caller's timeline. */
public final class CharacterAnimationLibrary {

  private static final String KEYFRAME_RESOURCE = "/pimm/characters/shared/animations.json";

  private final Map<String, AnimationClip> clips;

  public CharacterAnimationLibrary(Map<String, AnimationClip> clips) {
    // Map.copyOf makes the map immutable, rejects null keys and values, and does not keep the
    // LinkedHashMap order, so ids() has no defined order. A null argument gives an empty library.
    this.clips = Map.copyOf(clips == null ? Map.of() : clips);
  }

  public static CharacterAnimationLibrary defaults() {
    final Map<String, AnimationClip> clips = new LinkedHashMap<>();
    // idle bobs with amplitude 0.8, and its aliases share that sampler, so "look" moves exactly
    // like "idle".
    register(clips, clip("idle", 2300, frame -> idle(frame, 0.8)), "look", "stand",
        "lookAtCursor", "lookAtElement");
    // The right arm rests at -2.45 and swings by wave, a sine that completes 2.4 periods per unit
    // of cycle, scaled to plus or minus 0.22.
    register(clips, clip("wave", 1500, frame -> pose(frame, 0, 0,
        -2.45 + wave(frame) * 0.22, 0, 0, 0, 0, 1, 0.8)));

    // Translation starts at 0.9 and eases toward 0. At progress 0.5, easeOut gives 0.875, so
    // translation is (1 - 0.875) * 0.9 = 0.1125.
    register(clips, clip("enterRight", 1500, frame -> pose(frame, 0, 0,
        -2.45 + wave(frame) * 0.22, 0, 0, (1.0 - easeOut(frame.progress())) * 0.9, 0, 1, 0.8)));
    // Translation shrinks from 0.55 to 0 while scale grows from 0.96 to 1.0.
    register(clips, clip("peekRight", 1500, frame -> pose(frame, 0, 0,
        -2.45 + wave(frame) * 0.22, 0, 0, (1.0 - easeOut(frame.progress())) * 0.55, 0,
        0.96 + easeOut(frame.progress()) * 0.04, 0.8)), "peekPanel", "peekEdge",
        "peekFromEdge", "peekFromPanel");

    register(clips, clip("celebrate", 1200, frame -> pose(frame, 0, 2.55, -2.55, 0, 0, 0,
        lift(frame, 13), 1, 3)), "thumbsUp");
    // Scale rises to 1.09 at the midpoint of progress and returns to 1 at both ends.
    register(clips, clip("portal", 1200, frame -> pose(frame, 0, 2.55, -2.55, 0, 0, 0,
        lift(frame, 13), 1 + Math.sin(frame.progress() * Math.PI) * 0.09, 3)));
    register(clips, clip("spin", 1200, frame -> pose(frame, 0, 2.55, -2.55, 0, 0,
        Math.sin(frame.progress() * Math.PI * 2) * 0.08, lift(frame, 5), 1, 3)));
    register(clips, clip("repair", 1150, frame -> pose(frame, 0, 0.8 + wave(frame) * 0.2,
        -0.8, 0, 0, 0, 0, 1, 0.8)), "pickaxe");
    register(clips, clip("inspect", 2000, frame -> pose(frame, 0.12, 0, -1.55, 0, 0, 0, 0, 1, 0.8)),
        "think", "inspectError");
    register(clips, clip("point", 2000, frame -> pose(frame, 0.04, 0, -1.35, 0, 0, 0, 0, 1, 0.8)));
    register(clips, clip("facepalm", 2000, frame -> pose(frame, -0.18, 0, -2.25, 0, 0, 0,
        liftDown(frame, 8), 1, 0.8)));
    register(clips, clip("sad", 2400, frame -> pose(frame, -0.18, -0.22, 0.22, 0, 0, 0,
        liftDown(frame, 8), 1, 0.8)));
    register(clips, clip("readBook", 2500, frame -> pose(frame, 0.12, 0.72, -0.72, 0, 0, 0,
        0, 1, 0.5)), "readMap");
    register(clips, clip("sit", 2200, frame -> pose(frame, -0.03, 0, 0, 1.25, -1.25, 0, liftDown(frame, 12), 1, 0.45)));
    register(clips, clip("sleep", 3000, frame -> pose(frame, -0.34, -0.12, 0.12, 1.25, -1.25, 0, liftDown(frame, 12), 1, 0.25)));
    register(clips, clip("stretch", 1800, frame -> pose(frame, 0, 2.65, -2.65, 0, 0, 0, lift(frame, 4), 1, 1)),
        "wake");
    register(clips, clip("yawn", 2000, frame -> pose(frame, -0.08, 0.25, -1.95, 0, 0, 0, 0, 1, 0.6)));
    // Driven by cycle rather than progress, so the nod keeps oscillating for as long as the clip
    // plays.
    register(clips, clip("nod", 900, frame -> pose(frame, Math.sin(frame.cycle() * Math.PI * 2.6) * 0.13, 0, 0, 0, 0, 0, 0, 1, 0.8)),
        "clickReaction");
    register(clips, clip("shakeHead", 1100, frame -> pose(frame, Math.sin(frame.progress() * Math.PI * 5) * 0.22, 0, 0, 0, 0, 0, 0, 1, 0.4)));
    register(clips, clip("lookAround", 1700, frame -> pose(frame, Math.sin(frame.progress() * Math.PI * 2) * 0.18, 0.08, -0.08, 0, 0, 0, 0, 1, 0.45)));
    register(clips, clip("scratchHead", 1600, frame -> pose(frame, -0.08, 0.15, -2.42 + wave(frame) * 0.08, 0, 0, 0, 0, 1, 0.45)));
    register(clips, clip("crossArms", 1600, frame -> pose(frame, 0.04, 1.05, -1.05, 0, 0, 0, 0, 1, 0.35)), "leanOnPanel");
    register(clips, clip("turnLeft", 900, frame -> pose(frame, 0, 0, 0, 0, 0, -0.18 * Math.sin(frame.progress() * Math.PI), 0, 0.94, 0.35)));
    register(clips, clip("turnRight", 900, frame -> pose(frame, 0, 0, 0, 0, 0, 0.18 * Math.sin(frame.progress() * Math.PI), 0, 0.94, 0.35)));
    // Translation equals progress and reaches 1 at the end; walkOffLeft mirrors it to -1.
    register(clips, clip("walkOffRight", 650, frame -> walking(frame, frame.progress()))
        , "walk");
    register(clips, clip("walkOffLeft", 650, frame -> walking(frame, -frame.progress())));
    register(clips, clip("run", 520, frame -> running(frame, 0.0)), "runInLeft", "runInRight", "runAway");
    register(clips, clip("jumpSmall", 850, frame -> jumping(frame, 8, 0)),
        "jump", "jumpOntoPanel", "jumpFromPanel", "jumpOut");
    register(clips, clip("fall", 700, frame -> pose(frame, 0.08, 0.35, -0.35, 0.20, -0.20, 0, frame.progress() * 18.0, 1, 0.2)));
    register(clips, clip("land", 520, frame -> pose(frame, 0.12, 0.50, -0.50, 0.65, -0.65, 0, Math.sin(frame.progress() * Math.PI) * 5.0, 1, 0.15)));
    // Same arc as jumpSmall but 15 high instead of 8, with translation drifting to 0.28 by the
    // end.
    register(clips, clip("jumpLong", 1050, frame -> jumping(frame, 15, frame.progress() * 0.28)));
    register(clips, clip("celebrationJump", 1050, frame -> pose(frame, 0, 2.45, -2.45, 0.35, -0.35, 0, lift(frame, 18), 1, 2)), "jumpDown", "jumpFromBottom");
    register(clips, clip("enterLeft", 1450, frame -> walking(frame, -(1.0 - easeOut(frame.progress())) * 0.9)), "peekLeft", "climbIn");
    register(clips, clip("exitRight", 1350, frame -> walking(frame, easeOut(frame.progress()) * 0.95)), "climbOut", "fallOut");
    register(clips, clip("exitLeft", 1350, frame -> walking(frame, -easeOut(frame.progress()) * 0.95)));
    register(clips, clip("portalEnter", 1500, frame -> pose(frame, 0, 1.8, -1.8, 0, 0, 0, lift(frame, 8), 0.75 + easeOut(frame.progress()) * 0.25, 2.2)), "teleportIn", "fallFromTop");
    register(clips, clip("portalExit", 1400, frame -> pose(frame, 0, 1.8, -1.8, 0, 0, 0, -lift(frame, 6), 1 - easeOut(frame.progress()) * 0.55, 2.2)), "teleportOut");
    register(clips, clip("shrug", 1250, frame -> pose(frame, 0.08, 1.3, -1.3, 0, 0, 0, lift(frame, 2), 1, 0.7)), "confused");
    register(clips, clip("clap", 950, frame -> pose(frame, 0, 1.3 + wave(frame) * 0.2, -1.3 - wave(frame) * 0.2, 0, 0, 0, 0, 1, 0.8)), "laugh", "repeatedClickReaction");
    register(clips, clip("salute", 1250, frame -> pose(frame, -0.04, 0.2, -2.35, 0, 0, 0, 0, 1, 0.6)), "surprised");
    // Translation follows one full sine over progress, so it ends back at 0.
    register(clips, clip("panic", 800, frame -> running(frame, Math.sin(frame.progress() * Math.PI * 2) * 0.1)), "trip", "wrongDirection");
    register(clips, clip("creeperScare", 900, frame -> pose(frame, -0.12, 2.4, -2.4, 0.35, -0.35, Math.sin(frame.progress() * Math.PI * 4) * 0.06, lift(frame, 7), 1.02, 1.8)));
    register(clips, clip("fallingBlock", 1050, frame -> pose(frame, -0.20, 2.6, -2.6, 0.15, -0.15, 0, liftDown(frame, 3), 0.98, 0.4)));
    register(clips, clip("invisibleWall", 1150, frame -> pose(frame, 0.05, 1.48, -1.48, 0.22, -0.22, Math.sin(frame.progress() * Math.PI) * 0.12, 0, 1, 0.45)));
    register(clips, clip("drink", 1800, frame -> pose(frame, -0.12, 0.1, -2.05, 0, 0, 0, 0, 1, 0.5)), "carryCrate", "wrenchDrop", "stuckBehindPanel");
    register(clips, clip("hideBehindPanel", 2000, frame -> pose(frame, 0, 0, 0, 0, 0, Math.sin(frame.progress() * Math.PI) * 0.62, 0, 1, 0.8)));
    // Clips loaded from the keyframe resource replace built-in clips with the same id.
    for (var loaded : CharacterKeyframeClipLoader.loadResource(KEYFRAME_RESOURCE)) {
      // Loaded clips are stored only under their own id, so aliases of an overridden built-in keep
      // the built-in sampler.
      clips.put(loaded.id(), loaded);
    }
    return new CharacterAnimationLibrary(clips);
  }

  public AnimationClip find(String id) {
    if (id == null) {
      // null and unknown ids both fall back to idle; a library with no "idle" entry returns null.
      return clips.get("idle");
    }
    return clips.getOrDefault(id, clips.get("idle"));
  }

  public Set<String> ids() {
    return clips.keySet();
  }

  private static AnimationClip clip(String id, int duration, AnimationClip.Sampler sampler) {
    return new AnimationClip(id, duration, sampler);
  }

  private static void register(Map<String, AnimationClip> target, AnimationClip clip,
      String... aliases) {
    target.put(clip.id(), clip);
    for (var alias : aliases) {
      // Each alias becomes a separate clip named after the alias but sharing the sampler and
      // duration; a later put under the same key replaces it.
      target.put(alias, new AnimationClip(alias, clip.nominalDurationMs(), clip.sampler()));
    }
  }

  private static CharacterRigPose idle(AnimationClip.Frame frame, double bob) {
    final var move = Math.sin(frame.cycle() * Math.PI * 2);
    return pose(frame, move * 0.025, move * 0.07, -move * 0.07, 0, 0, 0, 0, 1, bob);
  }

  private static CharacterRigPose walking(AnimationClip.Frame frame, double translation) {
    // Legs swing by plus or minus 0.42, and the arms move against the legs at 0.55 of that swing.
    final var phase = Math.sin(frame.cycle() * Math.PI * 2) * 0.42;
    return pose(frame, 0, -phase * 0.55, phase * 0.55, phase, -phase, translation, 0, 1, 1.15);
  }

  private static CharacterRigPose running(AnimationClip.Frame frame, double translation) {
    final var phase = Math.sin(frame.cycle() * Math.PI * 2) * 0.78;
    // The vertical offset is -2 * |sin|, dipping twice per cycle and reaching -2 at cycle 0.25 and
    // 0.75.
    return pose(frame, 0.08, -phase * 0.72, phase * 0.72, phase, -phase, translation,
        -Math.abs(Math.sin(frame.cycle() * Math.PI * 2)) * 2.0, 1, 1.6);
  }

  private static CharacterRigPose jumping(AnimationClip.Frame frame, double height,
      double translation) {
    // arc is 0 at the start and end of progress and 1 at the midpoint, so the height and the limb
    // spread peak halfway.
    final var arc = Math.sin(frame.progress() * Math.PI);
    return pose(frame, -0.04 * arc, 0.50 * arc, -0.50 * arc, 0.55 * arc, -0.55 * arc, translation,
        -arc * height, 1, 0.3);
  }

  private static CharacterRigPose pose(AnimationClip.Frame frame, double head, double leftArm,
      double rightArm, double leftLeg, double rightLeg, double translateX, double translateY,
      double scale, double bob) {
    // Adds gazeY * 0.04 to the head angle of every pose and turns bob into a sinusoid over cycle.
    // With bob 0.8, the offset ranges from -0.8 to 0.8 and equals 0.8 at cycle 0.25.
    return new CharacterRigPose(head + frame.gazeY() * 0.04, leftArm, rightArm, leftLeg, rightLeg,
        translateX, translateY, scale, bob * Math.sin(frame.cycle() * Math.PI * 2));
  }

  private static double wave(AnimationClip.Frame frame) {
    return Math.sin(frame.cycle() * Math.PI * 4.8);
  }

  private static double lift(AnimationClip.Frame frame, double amount) {
    // Zero at both ends and -amount at progress 0.5, so lift(frame, 13) gives -13 at the midpoint.
    return -Math.sin(frame.progress() * Math.PI) * amount;
  }

  private static double liftDown(AnimationClip.Frame frame, double amount) {
    // Mirror of lift: it peaks at +amount at the midpoint of progress.
    return Math.sin(frame.progress() * Math.PI) * amount;
  }

  private static double easeOut(double value) {
    // A cubic curve that maps 0 to 0, 0.5 to 0.875 and 1 to 1, so motion is fast early and slows
    // near the end.
    final var inverse = 1.0 - value;
    return 1.0 - inverse * inverse * inverse;
  }
}
