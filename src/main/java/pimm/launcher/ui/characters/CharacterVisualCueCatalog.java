/*
 * Loads a bundled JSON object that maps animation names to an accessory and an effect, and answers
 * lookups by animation name, with CharacterVisualCue.NONE as the fallback. The catalog built by
 * loadDefault is immutable, so lookups need no locking.
 */
package pimm.launcher.ui.characters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CharacterVisualCueCatalog {
	private static final String RESOURCE = "/pimm/characters/shared/visual-cues.json";
	private final Map<String, CharacterVisualCue> cues;

	CharacterVisualCueCatalog(Map<String, CharacterVisualCue> cues) {
		// Map.copyOf makes the catalog immutable and detached from the caller's map; a null map
		// gives an empty catalog.
		this.cues = Map.copyOf(cues == null ? Map.of() : cues);
	}

	public static CharacterVisualCueCatalog loadDefault() {
		Map<String, CharacterVisualCue> result = new HashMap<>();
		try (InputStream input = CharacterVisualCueCatalog.class.getResourceAsStream(RESOURCE)) {
			// A missing resource is not an error: the catalog is empty and every lookup yields
			// NONE.
			if (input == null) return new CharacterVisualCueCatalog(result);
			JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
				// Non-object values are skipped one by one. A parse failure anywhere stops the
				// loop but keeps the entries already put into result, because result is declared
				// outside the try.
				if (!entry.getValue().isJsonObject()) continue;
				JsonObject value = entry.getValue().getAsJsonObject();
				result.put(entry.getKey(), new CharacterVisualCue(
						enumValue(CharacterVisualCue.Accessory.class, text(value, "accessory")),
						enumValue(CharacterVisualCue.Effect.class, text(value, "effect"))
				));
			}
		} catch (RuntimeException | IOException ignored) {
			// Обычная роль не должна ломаться из-за отсутствующей метаданной анимации.
		}
		return new CharacterVisualCueCatalog(result);
	}

	public CharacterVisualCue forAnimation(String animation) {
		return animation == null ? CharacterVisualCue.NONE : cues.getOrDefault(animation, CharacterVisualCue.NONE);
	}

	public int size() {
		return cues.size();
	}

	private static String text(JsonObject value, String name) {
		try {
			// A missing key and a value that cannot be read as a string both become "NONE", which
			// enumValue then resolves like any other name.
			return value.has(name) ? value.get(name).getAsString() : "NONE";
		} catch (RuntimeException ignored) {
			return "NONE";
		}
	}

	/** Неизвестное значение заменяется первой константой перечисления. */
	private static <T extends Enum<T>> T enumValue(Class<T> type, String value) {
		try {
			// Upper-casing with Locale.ROOT makes the match case-insensitive, so "glow" and "GLOW"
			// resolve alike whatever the default locale is.
			return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
		} catch (RuntimeException ignored) {
			return type.getEnumConstants()[0];
		}
	}
}
