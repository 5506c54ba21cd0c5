/*
 * Chooses a quote text for a category and the current animation, using weighted random selection
 * and avoiding the text returned last time for the same category. Quotes come from a bundled JSON
 * resource that loadDefault reads once. addRemote can add quotes to a category at runtime, and
 * replaceRemote can replace the remote list as a whole. While that remote list is non-empty, it is
 * used for every category instead of the bundled quotes. The public methods are synchronized on
 * the instance because categories, lastQuote and remoteQuotes are plain shared state.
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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

public final class QuoteManager {
	private static final String RESOURCE = "/pimm/characters/flink/quotes/ru.json";
	private final Map<String, List<Entry>> categories = new HashMap<>();
	/**
	 * Holds the last text returned, keyed by category name, or by "remote" while the remote list
	 * is in use.
	 */
	private final Map<String, String> lastQuote = new HashMap<>();
	private List<Entry> remoteQuotes = List.of();
	private final RandomGenerator random;

	QuoteManager(RandomGenerator random) {
		this.random = random;
	}

	public static QuoteManager loadDefault(RandomGenerator random) {
		QuoteManager manager = new QuoteManager(random);
        // Any failure, such as a non-array "animations" field or a non-numeric weight, ends
        // loading but keeps the quotes already added to the manager.
        try (InputStream input = QuoteManager.class.getResourceAsStream(RESOURCE)) {
            if (input == null) return manager;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> category : root.entrySet()) {
                if (!category.getValue().isJsonArray()) continue;
                for (JsonElement value : category.getValue().getAsJsonArray()) {
                    Entry entry = parse(value);
                    if (entry != null) manager.categories.computeIfAbsent(category.getKey(), ignored -> new ArrayList<>()).add(entry);
                }
            }
        } catch (Exception ignored) {
        }
		return manager;
	}

	public synchronized String choose(String category, String animation) {
		if (category == null || category.isBlank()) return "";
		boolean remote = !remoteQuotes.isEmpty();
		List<Entry> source = remote ? remoteQuotes : categories.getOrDefault(category, List.of());
		// An entry without animations fits any frame. A null animation matches only such entries,
		// since equalsIgnoreCase(null) is false.
		List<Entry> compatible = source.stream()
				.filter(candidate -> candidate.animations.isEmpty() || candidate.animations.stream().anyMatch(value -> value.equalsIgnoreCase(animation)))
				.toList();
		if (compatible.isEmpty()) compatible = source; // Текст важнее точного соответствия кадра.
		if (compatible.isEmpty()) return "";
		String historyKey = remote ? "remote" : category;
		String previous = lastQuote.get(historyKey);
		// With more than one candidate, the previous text is filtered out so the same line is not
		// shown twice in a row; a single candidate, or candidates that all share that text, may repeat.
		List<Entry> alternatives = compatible.size() > 1
				? compatible.stream().filter(candidate -> !candidate.text.equals(previous)).toList()
				: compatible;
		if (alternatives.isEmpty()) alternatives = compatible;
		int total = alternatives.stream().mapToInt(Entry::weight).sum();
		int choice = random.nextInt(Math.max(1, total));
		var selected = alternatives.getFirst();
		// Walks the cumulative weights. With weights 3 and 1 the total is 4: a roll of 0 to 2
		// drops below zero on the first entry, and a roll of 3 reaches the second.
		for (Entry entry : alternatives) {
			choice -= entry.weight;
			if (choice < 0) {
				selected = entry;
				break;
			}
		}
		lastQuote.put(historyKey, selected.text);
		return selected.text;
	}

	/** Атомарно заменяет набор внешних реплик. */
	public synchronized void replaceRemote(List<String> quotes) {
		if (quotes == null) return;
		LinkedHashSet<String> unique = new LinkedHashSet<>();
		for (String quote : quotes) if (quote != null && !quote.isBlank()) unique.add(quote.trim());
		// Texts are trimmed before de-duplication, insertion order is kept, and each text gets
		// weight 1. An empty list turns remote mode off again, and resetting the "remote" history
		// means the new set starts with no excluded previous text.
		remoteQuotes = unique.stream().map(value -> new Entry(value, List.of(), 1)).toList();
		lastQuote.remove("remote");
	}

	public synchronized void addRemote(String category, List<String> quotes) {
		if (category == null || quotes == null) return;
		// Unlike replaceRemote, this appends to a local category, creating it if needed, and skips
		// texts whose trimmed form is already present.
		List<Entry> target = categories.computeIfAbsent(category, ignored -> new ArrayList<>());
		for (String quote : quotes) {
			if (quote != null && !quote.isBlank() && target.stream().noneMatch(entry -> entry.text.equals(quote.trim()))) {
				target.add(new Entry(quote.trim(), List.of(), 1));
			}
		}
	}

	private static Entry parse(JsonElement value) {
		if (value.isJsonPrimitive()) return new Entry(value.getAsString(), List.of(), 1);
		if (!value.isJsonObject()) return null;
		JsonObject object = value.getAsJsonObject();
		// Object entries need a non-blank text. A weight below 1 is raised to 1, so every kept
		// entry can be drawn.
		if (!object.has("text") || object.get("text").getAsString().isBlank()) return null;
		List<String> animations = new ArrayList<>();
		JsonArray list = object.getAsJsonArray("animations");
		if (list != null) for (JsonElement item : list) animations.add(item.getAsString());
		int weight = object.has("weight") ? Math.max(1, object.get("weight").getAsInt()) : 1;
		return new Entry(object.get("text").getAsString().trim(), List.copyOf(animations), weight);
	}

	private record Entry(String text, List<String> animations, int weight) {}
}
