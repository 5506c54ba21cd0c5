/*
 * Loads a set of help manuals from an index.json in a folder into titled sections of HTML pages,
 * and filters them by text. load checks each page entry, reads its HTML once and precomputes a
 * lowercased search string from section title, page title, keywords and tag-stripped HTML. search
 * then does plain substring matching on that string. Sections without usable pages are dropped,
 * and malformed JSON surfaces as IOException.
 */
package pimm.launcher.manuals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record ManualLibrary(Path root, String title, List<Section> sections) {
    public ManualLibrary {
        // The root is stored absolute and normalized so page paths compared against it line up; a
        // blank title falls back to the default.
        root = root.toAbsolutePath().normalize();
        title = title == null || title.isBlank() ? "Мануалы PIMM" : title.trim();
        sections = List.copyOf(sections);
    }

    public static ManualLibrary load(Path root) throws IOException {
        Path normalized = root.toAbsolutePath().normalize();
        Path index = normalized.resolve("index.json");
        if (!Files.isRegularFile(index)) {
            throw new IOException("manuals.zip не содержит index.json");
        }
        // Gson throws runtime exceptions for wrong shapes, such as a section given as a string;
        // the final catch turns those into IOException while IOExceptions pass through unchanged.
        try {
            JsonObject json = JsonParser.parseString(
                    Files.readString(index, StandardCharsets.UTF_8)).getAsJsonObject();
            String title = text(json, "title", "Мануалы PIMM");
            JsonArray sectionArray = json.getAsJsonArray("sections");
            if (sectionArray == null || sectionArray.isEmpty()) {
                throw new IOException("В справочнике нет разделов");
            }
            List<Section> sections = new ArrayList<>();
            for (JsonElement sectionElement : sectionArray) {
                JsonObject sectionJson = sectionElement.getAsJsonObject();
                String sectionTitle = required(sectionJson, "title");
                // A section without a pages array is allowed but gets no pages, and is then
                // skipped below.
                JsonArray pageArray = sectionJson.getAsJsonArray("pages");
                List<Page> pages = new ArrayList<>();
                if (pageArray != null) {
                    for (JsonElement pageElement : pageArray) {
                        JsonObject pageJson = pageElement.getAsJsonObject();
                        String id = required(pageJson, "id");
                        // Ids must be 1 to 80 letters, digits, dots, underscores or hyphens.
                        if (!id.matches("[A-Za-z0-9._-]{1,80}")) {
                            throw new IOException("Недопустимый id мануала: " + id);
                        }
                        String pageTitle = required(pageJson, "title");
                        // Backslashes become slashes so Windows-style entries resolve on any
                        // platform; after normalize, the startsWith check rejects paths such as
                        // ../x.html that leave the root.
                        String relative = required(pageJson, "file").replace('\\', '/');
                        Path file = normalized.resolve(relative).normalize();
                        if (!file.startsWith(normalized) || !Files.isRegularFile(file)
                                || !file.getFileName().toString().toLowerCase(Locale.ROOT)
                                .endsWith(".html")) {
                            throw new IOException("Недопустимая HTML-страница мануала: " + relative);
                        }
                        List<String> keywords = strings(pageJson.getAsJsonArray("keywords"));
                        String html = Files.readString(file, StandardCharsets.UTF_8);
                        // Tags become spaces, so "<b>Mods</b>list" yields " mods list" instead of
                        // joining words; HTML entities are left as written.
                        String searchText = (sectionTitle + " " + pageTitle + " "
                                + String.join(" ", keywords) + " "
                                + html.replaceAll("<[^>]+>", " ")).toLowerCase(Locale.ROOT);
                        pages.add(new Page(id, pageTitle, file, keywords, searchText));
                    }
                }
                if (!pages.isEmpty()) {
                    sections.add(new Section(sectionTitle, pages));
                }
            }
            if (sections.isEmpty()) {
                throw new IOException("В справочнике нет страниц");
            }
            return new ManualLibrary(normalized, title, sections);
        } catch (IOException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new IOException("Повреждён index.json справочника PIMM", failure);
        }
    }

    public List<Section> search(String query) {
        // A null or blank query returns the full section list unchanged.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return sections;
        }
        List<Section> result = new ArrayList<>();
        for (Section section : sections) {
            // Matching is a case-insensitive substring test, so "JAVA" finds any page containing
            // "java"; the whole trimmed query must appear as one run, not word by word.
            List<Page> pages = section.pages().stream()
                    .filter(page -> page.searchText().contains(normalized))
                    .toList();
            if (!pages.isEmpty()) {
                // The new Section keeps only matching pages; sections with none are omitted.
                result.add(new Section(section.title(), pages));
            }
        }
        return List.copyOf(result);
    }

    public record Section(String title, List<Page> pages) {
        public Section {
            pages = List.copyOf(pages);
        }

        /**
         * Returns only the title, so displaying a Section shows its heading.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    public record Page(String id, String title, Path file, List<String> keywords, String searchText) {
        public Page {
            keywords = List.copyOf(keywords);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private static String required(JsonObject json, String name) throws IOException {
        // Missing, non-primitive or blank values all fail; the result is trimmed.
        String value = text(json, name, "");
        if (value.isBlank()) {
            throw new IOException("В index.json отсутствует " + name);
        }
        return value.trim();
    }

    private static String text(JsonObject json, String name, String fallback) {
        // A JSON null is not a primitive, so it also gets the fallback; numbers and booleans come
        // back as their text.
        return json.has(name) && json.get(name).isJsonPrimitive()
                ? json.get(name).getAsString() : fallback;
    }

    private static List<String> strings(JsonArray array) {
        if (array == null) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) {
            // Non-primitive elements such as nested objects are skipped without error.
            if (element.isJsonPrimitive()) {
                values.add(element.getAsString());
            }
        }
        return List.copyOf(values);
    }
}
