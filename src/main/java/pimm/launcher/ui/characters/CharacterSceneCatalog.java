/*
 * Reads scene definitions from a bundled JSON resource and picks one scene per event by weighted
 * random choice. loadDefault turns each object entry into a scene through parse, whose helpers
 * substitute defaults for missing or unreadable fields. It falls back to four built-in scenes
 * whenever the resource is absent, unparsable or yields nothing. select filters by exact event and
 * by the rare flag, then scales each weight by the personality trait in effectiveWeight before
 * drawing.
 */
package pimm.launcher.ui.characters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.random.RandomGenerator;
import java.util.stream.Collectors;

/**
 * Parser and selector for the bundled scene catalog.
 *
 * Non-object entries are skipped, and a missing or broken resource yields a small built-in
 * fallback catalog.
 */
public final class CharacterSceneCatalog {
    private static final String RESOURCE = "/pimm/characters/scenes.json";

    private final List<CharacterScene> scenes;

    /** Creates a catalog; a null list is treated as empty. */
    public CharacterSceneCatalog(List<CharacterScene> scenes) {
        // The list is copied into an unmodifiable list, so later changes to the caller's list do
        // not affect selection and scenes() can hand out the field directly; a null element makes
        // List.copyOf throw.
        this.scenes = List.copyOf(scenes == null ? List.of() : scenes);
    }

    /**
     * Loads {@code scenes.json}. Non-object entries are skipped; a malformed or empty document
     * uses the fallback catalog.
     */
    public static CharacterSceneCatalog loadDefault() {
        try (InputStream input = CharacterSceneCatalog.class.getResourceAsStream(RESOURCE)) {
            if (input == null) return fallback();
            // A root that is not a JSON object makes getAsJsonObject throw, which lands in the
            // catch and returns the fallback catalog.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray values = root.getAsJsonArray("scenes");
            List<CharacterScene> parsed = new ArrayList<>();
            if (values != null) {
                for (JsonElement value : values) {
                    if (!value.isJsonObject()) continue;
                    // An entry without an id or event gets "scene" or "idle" from parse. An
                    // explicitly blank id makes the constructor throw, and that exception abandons
                    // the whole document in favour of the fallback.
                    parsed.add(parse(value.getAsJsonObject()));
                }
            }
            return parsed.isEmpty() ? fallback() : new CharacterSceneCatalog(parsed);
        } catch (Exception ignored) {
            return fallback();
        }
    }

    /** Selects using balanced personality and rare events enabled. */
    public CharacterScene select(String event, RandomGenerator random) {
        return select(event, random, CharacterPersonality.BALANCED, true);
    }

    /** Selects using the supplied personality and rare events enabled. */
    public CharacterScene select(String event, RandomGenerator random, CharacterPersonality personality) {
        return select(event, random, personality, true);
    }

    /**
     * Performs a weighted random selection among scenes with an exact matching event.
     *
     * Disabling rarity filters scenes before selection. Returns {@code null} when nothing eligible
     * remains.
     */
    public CharacterScene select(String event, RandomGenerator random, CharacterPersonality personality, boolean rareEnabled) {
        List<CharacterScene> matching = scenes.stream()
                .filter(candidate -> candidate.event().equals(event))
                .filter(candidate -> rareEnabled || !candidate.rare())
                .toList();
        if (matching.isEmpty()) return null;
        CharacterPersonality resolved = personality == null ? CharacterPersonality.BALANCED : personality;
        int total = matching.stream()
                .mapToInt(candidate -> effectiveWeight(candidate, resolved))
                .sum();
        // nextInt needs a positive bound; total is at least the number of matches because every
        // effective weight is at least 1.
        int choice = random.nextInt(total);
        // Subtracts weights until the draw goes negative, so each scene wins with probability
        // weight/total. With weights 75 and 225 and choice 100, the first leaves 25 and the second
        // takes it below zero.
        for (CharacterScene scene : matching) {
            choice -= effectiveWeight(scene, resolved);
            if (choice < 0) return scene;
        }
        // Because choice is always below total, the loop returns first; this line only gives the
        // method a final return.
        return matching.getLast();
    }

    /** Deterministically scales a positive scene weight by its matched personality preference. */
    static int effectiveWeight(CharacterScene scene, CharacterPersonality personality) {
        double trait = personality.weight(scene.behavior());
        // The trait maps to a factor from 0.25 at trait 0 to 1.75 at trait 1, with 1.0 at the
        // balanced 0.5; the factor 100 keeps rounding fine-grained. For example, weight 2 with
        // trait 0.8 gives 2 * 1.45 * 100 = 290.
        return Math.max(1, (int) Math.round(scene.weight() * (0.25 + trait * 1.5) * 100));
    }

    /** Returns an unmodifiable snapshot of every loaded scene. */
    public List<CharacterScene> scenes() {
        return scenes;
    }

    /** Returns every available event key, sorted. */
    public Set<String> events() {
        // A TreeSet collapses duplicate events and orders names naturally; a new set is built on
        // every call.
        return scenes.stream().map(CharacterScene::event).collect(Collectors.toCollection(TreeSet::new));
    }

    private static CharacterScene parse(JsonObject value) {
        return new CharacterScene(
                text(value, "id", "scene"),
                text(value, "event", "idle"),
                integer(value, "priority", 10),
                integer(value, "weight", 1),
                text(value, "animation", "idle"),
                text(value, "companionAnimation", ""),
                enumValue(CharacterBehavior.class, text(value, "behavior", "NEUTRAL"), CharacterBehavior.NEUTRAL),
                enumValue(CharacterUiAnchor.class, text(value, "target", "NONE"), CharacterUiAnchor.NONE),
                text(value, "quoteCategory", ""),
                enumValue(CharacterState.class, text(value, "state", "ACTION"), CharacterState.ACTION),
                enumValue(BubblePlacement.class, text(value, "bubble", "AUTO"), BubblePlacement.AUTO),
                integer(value, "offsetX", 0),
                integer(value, "offsetY", 0),
                integer(value, "durationMs", 2600),
                integer(value, "cooldownMs", 30_000),
                value.has("rare") && value.get("rare").getAsBoolean(),
                !value.has("interruptible") || value.get("interruptible").getAsBoolean()
        );
    }

    private static String text(JsonObject value, String name, String fallback) {
        // JSON null counts as absent. A non-primitive value such as an object makes getAsString
        // throw, which sends loadDefault to the fallback.
        return value.has(name) && !value.get(name).isJsonNull() ? value.get(name).getAsString() : fallback;
    }

    private static int integer(JsonObject value, String name, int fallback) {
        try {
            // Any conversion failure, such as a non-numeric string, yields the default instead of
            // rejecting the entry.
            return value.has(name) ? value.get(name).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
        try {
            // Matching ignores case by upper-casing with the root locale; an unknown name throws
            // and the fallback constant is used.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static CharacterSceneCatalog fallback() {
        // Built through the same constructor as parsed scenes, so the same defaults and floors
        // apply.
        return new CharacterSceneCatalog(List.of(
                new CharacterScene("startup", "launcher.ready", 30, 1, "wave", "", CharacterBehavior.ENERGETIC,
                        CharacterUiAnchor.NONE, "startup", CharacterState.ENTERING, BubblePlacement.ABOVE_RIGHT, 0, 0, 3000, 120_000, false, true),
                new CharacterScene("server-offline", "server.offline", 70, 1, "repair", "", CharacterBehavior.CURIOUS,
                        CharacterUiAnchor.SERVER_STATUS, "serverOffline", CharacterState.ERROR_REACTION, BubblePlacement.ABOVE_RIGHT, 18, 2, 4200, 60_000, false, true),
                new CharacterScene("play", "play.clicked", 85, 1, "portal", "", CharacterBehavior.ENERGETIC,
                        CharacterUiAnchor.PLAY_BUTTON, "launch", CharacterState.LAUNCH_REACTION, BubblePlacement.ABOVE_LEFT, 35, 0, 3600, 30_000, false, false),
                new CharacterScene("failure", "error", 100, 1, "sad", "", CharacterBehavior.NEUTRAL,
                        CharacterUiAnchor.NONE, "launchFailed", CharacterState.ERROR_REACTION, BubblePlacement.ABOVE_RIGHT, 0, 10, 4200, 15_000, false, false)
        ));
    }
}
