/*
 * Builds AnimationClip instances from a JSON resource of keyframed animations. loadResource hands
 * each entry to parse, which sorts its keyframes by position and returns a clip whose sampler
 * interpolates between the two keyframes around the requested position, using the later keyframe's
 * easing. The timeline field chooses whether a clip follows the frame's one-shot progress or its
 * looping cycle. Every field reader falls back to a default rather than throwing, and the whole
 * load yields an empty list on any failure.
 */
package pimm.launcher.ui.characters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CharacterKeyframeClipLoader {

    private CharacterKeyframeClipLoader() {
    }

    /**
     * Returns an empty list when the resource is missing, has no animations array or fails to
     * parse; entries that parse to null are left out.
     */
    public static List<AnimationClip> loadResource(String resource) {
        try (InputStream input = CharacterKeyframeClipLoader.class.getResourceAsStream(resource)) {
            if (input == null) return List.of();

            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            JsonArray animations = root.getAsJsonArray("animations");
            if (animations == null) return List.of();

            List<AnimationClip> result = new ArrayList<>();
            for (JsonElement element : animations) {
                if (!element.isJsonObject()) continue;

                AnimationClip clip = parse(element.getAsJsonObject());
                if (clip != null) {
                    result.add(clip);
                }
            }
            return List.copyOf(result);
        } catch (RuntimeException | IOException ignored) {
            return List.of();
        }
    }

    /**
     * Returns null when the id is blank, the keyframes array is missing or empty, or no keyframe
     * is a JSON object.
     */
    static AnimationClip parse(JsonObject object) {
        String id = text(object, "id", "").trim();
        JsonArray values = object.getAsJsonArray("keyframes");
        if (id.isEmpty() || values == null || values.isEmpty()) return null;

        // Defaults to 1500 ms; an explicit value below 100 is raised to 100.
        int duration = integer(object, "durationMs", 1500);
        // Only "progress" selects the one-shot progress timeline; any other value, or none,
        // follows the looping cycle.
        boolean sceneTimeline = "progress".equalsIgnoreCase(
                text(object, "timeline", "cycle")
        );
        List<Keyframe> keyframes = new ArrayList<>();
        CharacterRigPose previous = CharacterRigPose.NEUTRAL;
        for (JsonElement element : values) {
            if (!element.isJsonObject()) continue;

            JsonObject value = element.getAsJsonObject();
            // A keyframe without at sits at 0 if it is the first, otherwise at 1; all positions
            // are clamped to 0..1.
            double at = clamp(number(value, "at", keyframes.isEmpty() ? 0.0 : 1.0));
            // Channels missing from a keyframe inherit from the previous keyframe in file order,
            // starting from NEUTRAL, so {head: 5} then {leftArm: 2} leaves the second keyframe
            // with head 5.
            previous = pose(value, previous);
            AnimationEasing easing = AnimationEasing.parse(
                    text(value, "easing", "ease_in_out")
            );
            keyframes.add(new Keyframe(at, previous, easing));
        }
        if (keyframes.isEmpty()) return null;

        // List.sort is stable, so keyframes sharing a position keep their file order.
        keyframes.sort(Comparator.comparingDouble(Keyframe::at));
        List<Keyframe> frozen = List.copyOf(keyframes);
        return new AnimationClip(
                id,
                duration,
                frame -> sample(frozen, sceneTimeline ? frame.progress() : frame.cycle(), frame.gazeY())
        );
    }

    /**
     * Before the first keyframe its pose holds, and after the last keyframe that pose holds; in
     * between, keyframes at 0.2 and 0.6 sampled at 0.4 give a raw fraction of 0.5, which the later
     * keyframe's easing then shapes.
     */
    private static CharacterRigPose sample(List<Keyframe> frames, double position, double gazeY) {
        double time = clamp(position);
        Keyframe first = frames.getFirst();
        if (time <= first.at) return gaze(first.pose, gazeY);

        for (int index = 1; index < frames.size(); index++) {
            Keyframe next = frames.get(index);
            if (time > next.at) continue;

            Keyframe previous = frames.get(index - 1);
            // Keeps the division finite when two keyframes share a position.
            double length = Math.max(1.0E-6, next.at - previous.at);
            double local = next.easing.apply((time - previous.at) / length);
            return gaze(CharacterRigPose.interpolate(previous.pose, next.pose, local), gazeY);
        }
        return gaze(frames.getLast().pose, gazeY);
    }

    /**
     * Gaze shifts head rotation linearly by 0.04 per unit of gazeY, on top of the keyframed value.
     */
    private static CharacterRigPose gaze(CharacterRigPose pose, double gazeY) {
        return pose.withHeadRotation(
                pose.headRotation() + gazeY * 0.04
        );
    }

    private static CharacterRigPose pose(JsonObject value, CharacterRigPose fallback) {
        return new CharacterRigPose(
                number(value, "head", fallback.headRotation()),
                number(value, "leftArm", fallback.leftArmRotation()),
                number(value, "rightArm", fallback.rightArmRotation()),
                number(value, "leftLeg", fallback.leftLegRotation()),
                number(value, "rightLeg", fallback.rightLegRotation()),
                number(value, "x", fallback.translateX()),
                number(value, "y", fallback.translateY()),
                number(value, "scale", fallback.scale()),
                number(value, "bob", fallback.bob())
        );
    }

    private static String text(JsonObject value, String name, String fallback) {
        try {
            return value.has(name) ? value.get(name).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject value, String name, int fallback) {
        try {
            return value.has(name) ? Math.max(100, value.get(name).getAsInt()) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double number(JsonObject value, String name, double fallback) {
        try {
            return value.has(name) ? value.get(name).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private record Keyframe(double at, CharacterRigPose pose, AnimationEasing easing) {
    }
}
