/*
 * Keeps the selectable launcher characters: bundled definitions read once from a JSON resource,
 * plus a remote list that can be swapped at runtime. Loading never throws; a missing, unreadable
 * or empty resource yields three built-in definitions, so the bundled list is never empty.
 * replaceRemote rebuilds the remote list from a JSON array and picks one remote entry at random as
 * the automatic character. active looks up remote entries first, then falls back to resolve, which
 * searches only bundled entries and returns the first one for an unknown id.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.random.RandomGenerator;

public final class CharacterCatalog {

    private static final String RESOURCE =
            "/pimm/characters/catalog.json";

    /**
     * Immutable and never empty; resolve relies on that when it returns getFirst.
     */
    private final List<CharacterDefinition> bundledCharacters;
    private final RandomGenerator random;
    /**
     * Replaced as a whole by replaceRemote, so readers never see a half-built list.
     */
    private volatile List<CharacterDefinition> remoteCharacters = List.of();
    /**
     * Null until replaceRemote finds at least one remote entry, and reset to null when a
     * replacement yields none.
     */
    private volatile CharacterDefinition automaticCharacter;

    CharacterCatalog(List<CharacterDefinition> characters) {
        this(characters, new Random());
    }

    /**
     * A null or empty list is replaced by the built-in fallback and a null generator by a new
     * Random, so neither field is ever null.
     */
    CharacterCatalog(
            List<CharacterDefinition> characters,
            RandomGenerator random
    ) {
        this.bundledCharacters = List.copyOf(
                characters == null || characters.isEmpty()
                        ? fallback()
                        : characters
        );
        this.random = random == null
                ? new Random()
                : random;
    }

    /**
     * Any parse or I/O failure, including a root that is not a JSON object, is swallowed and the
     * fallback list returned instead.
     */
    public static CharacterCatalog loadDefault() {
        try (InputStream input =
                     CharacterCatalog.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                return new CharacterCatalog(fallback());
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(
                            input,
                            StandardCharsets.UTF_8
                    )
            ).getAsJsonObject();
            JsonArray values =
                    root.getAsJsonArray("characters");
            List<CharacterDefinition> parsed =
                    new ArrayList<>();
            // A missing characters array leaves parsed empty, which the constructor turns into the
            // fallback list.
            if (values != null) {
                for (JsonElement element : values) {
                    if (!element.isJsonObject()) continue;
                    CharacterDefinition definition =
                            parse(
                                    element.getAsJsonObject()
                            );
                    // Entries that fail to parse are skipped and duplicate ids dropped with the
                    // first occurrence kept; this comparison is case-sensitive, unlike resolve.
                    if (definition != null
                            && parsed.stream()
                            .noneMatch(item ->
                                    item.id().equals(
                                            definition.id()
                                    ))) {
                        parsed.add(definition);
                    }
                }
            }
            return new CharacterCatalog(parsed);
        } catch (RuntimeException | IOException ignored) {
            return new CharacterCatalog(fallback());
        }
    }

    /**
     * Matches ids case-insensitively against bundled characters only; a null or unknown id returns
     * the first bundled entry, which is automatic in the fallback list.
     */
    public CharacterDefinition resolve(String id) {
        if (id != null) {
            for (CharacterDefinition character : bundledCharacters) {
                if (character.id().equalsIgnoreCase(id)) {
                    return character;
                }
            }
        }
        return bundledCharacters.getFirst();
    }

    /**
     * Null and automatic both mean the randomly picked remote character; without one, resolve
     * looks up the bundled automatic entry, or the first entry if none has that id.
     */
    public CharacterDefinition active(String id) {
        if (id == null
                || "automatic".equalsIgnoreCase(id)) {
            CharacterDefinition selected =
                    automaticCharacter;
            return selected == null
                    ? resolve("automatic")
                    : selected;
        }
        // Remote entries take priority over bundled ones with the same id.
        for (CharacterDefinition character : remoteCharacters) {
            if (character.id().equalsIgnoreCase(id)) {
                return character;
            }
        }
        return resolve(id);
    }

    /**
     * Returns the bundled list only; remote characters are reachable through active but are not
     * listed here.
     */
    public List<CharacterDefinition> characters() {
        return bundledCharacters;
    }

    /**
     * Synchronized so concurrent replacements do not interleave; a null array clears both the
     * remote list and the automatic pick.
     */
    public synchronized void replaceRemote(
            JsonArray values
    ) {
        List<CharacterDefinition> remote =
                new ArrayList<>();
        if (values != null) {
            for (JsonElement element : values) {
                if (!element.isJsonObject()) continue;
                JsonObject value =
                        element.getAsJsonObject();
                // Ids are trimmed and lower-cased before validation, so " Flink_2 " becomes
                // flink_2.
                String id = text(
                        value,
                        "id",
                        ""
                ).trim().toLowerCase(Locale.ROOT);
                // Accepts 1 to 40 characters of lowercase letters, digits, underscore and hyphen,
                // starting with a letter or digit; an id such as -x, or one of 41 characters, is
                // skipped.
                if (!id.matches(
                        "[a-z0-9][a-z0-9_-]{0,39}"
                ))
                    continue;
                // Skipped so a remote entry never takes the ids of the built-in automatic and
                // player entries.
                if ("automatic".equals(id)
                        || "player".equals(id))
                    continue;
                // Remote entries get the REMOTE source, a balanced personality, no animation list,
                // and a skin path built from the id when url is absent, e.g.
                // /character-skins/flink_2.png.
                CharacterDefinition entry =
                        new CharacterDefinition(
                                id,
                                "PIMM",
                                CharacterDefinition
                                        .SkinSource
                                        .REMOTE,
                                text(
                                        value,
                                        "model",
                                        "classic"
                                ),
                                List.of(),
                                CharacterPersonality
                                        .BALANCED,
                                text(
                                        value,
                                        "url",
                                        "/character-skins/"
                                                + id
                                                + ".png"
                                )
                        );
                // The id is already lower-case here, so this keeps the first entry for each id.
                if (remote.stream().noneMatch(
                        character ->
                                character.id()
                                        .equalsIgnoreCase(id)
                )) {
                    remote.add(entry);
                }
            }
        }
        this.remoteCharacters = List.copyOf(remote);
        // One entry is drawn uniformly with the injected generator on every replacement, so the
        // automatic character can change each time.
        this.automaticCharacter = remote.isEmpty()
                ? null
                : remote.get(
                random.nextInt(remote.size())
        );
    }

    /**
     * Returns null for a missing or blank id; other fields default: displayName to the id,
     * skinSource to FALLBACK, model to steve and behavior to balanced.
     */
    private static CharacterDefinition parse(
            JsonObject value
    ) {
        String id = text(
                value,
                "id",
                ""
        ).trim();
        if (id.isEmpty()) return null;
        List<String> animations =
                new ArrayList<>();
        JsonArray enabled =
                value.get("enabledAnimations")
                        instanceof JsonArray array
                        ? array
                        : null;
        if (enabled != null) {
            for (JsonElement item : enabled) {
                // Primitive items are kept in their string form, so 3 becomes "3"; objects, arrays
                // and JSON nulls are skipped.
                if (item.isJsonPrimitive()) {
                    animations.add(item.getAsString());
                }
            }
        }
        return new CharacterDefinition(
                id,
                text(
                        value,
                        "displayName",
                        id
                ),
                enumValue(
                        text(
                                value,
                                "skinSource",
                                "FALLBACK"
                        )
                ),
                text(
                        value,
                        "model",
                        "steve"
                ),
                animations,
                personality(
                        value.get("behavior")
                                instanceof JsonObject behavior
                                ? behavior
                                : null
                )
        );
    }

    /**
     * A missing behavior object gives BALANCED; each missing or unreadable trait defaults to 0.5
     * and is passed on without clamping.
     */
    private static CharacterPersonality personality(
            JsonObject value
    ) {
        if (value == null) {
            return CharacterPersonality.BALANCED;
        }
        return new CharacterPersonality(
                decimal(
                        value,
                        "talkative",
                        0.5
                ),
                decimal(
                        value,
                        "energetic",
                        0.5
                ),
                decimal(
                        value,
                        "lazy",
                        0.5
                ),
                decimal(
                        value,
                        "curious",
                        0.5
                ),
                decimal(
                        value,
                        "sarcastic",
                        0.5
                )
        );
    }

    /**
     * Non-numeric values, such as a string that is not a number, fall back instead of throwing.
     */
    private static double decimal(
            JsonObject value,
            String name,
            double fallback
    ) {
        try {
            return value.has(name)
                    ? value.get(name).getAsDouble()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Case-insensitive, so remote maps to REMOTE; unknown names become FALLBACK.
     */
    private static CharacterDefinition.SkinSource enumValue(
            String value
    ) {
        try {
            return CharacterDefinition.SkinSource.valueOf(
                    value.toUpperCase(Locale.ROOT)
            );
        } catch (RuntimeException ignored) {
            return CharacterDefinition.SkinSource.FALLBACK;
        }
    }

    /**
     * Values that cannot be read as a string, such as nested objects or JSON null, fall back
     * instead of throwing.
     */
    private static String text(
            JsonObject value,
            String name,
            String fallback
    ) {
        try {
            return value.has(name)
                    ? value.get(name).getAsString()
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Built-in list used when the resource is missing, unreadable or holds no valid entries;
     * automatic comes first, so it is what resolve returns by default.
     */
    private static List<CharacterDefinition> fallback() {
        return List.of(
                new CharacterDefinition(
                        "automatic",
                        "Автоматически",
                        CharacterDefinition.SkinSource
                                .AUTOMATIC,
                        "steve",
                        List.of(),
                        CharacterPersonality
                                .BALANCED
                ),
                new CharacterDefinition(
                        "flink",
                        "FlinK (PIMM)",
                        CharacterDefinition.SkinSource
                                .FALLBACK,
                        "steve",
                        List.of(),
                        new CharacterPersonality(
                                0.60, 0.70, 0.20,
                                0.80, 0.50
                        )
                ),
                new CharacterDefinition(
                        "player",
                        "Скин игрока",
                        CharacterDefinition.SkinSource
                                .PLAYER,
                        "steve",
                        List.of(),
                        CharacterPersonality
                                .BALANCED
                )
        );
    }
}
