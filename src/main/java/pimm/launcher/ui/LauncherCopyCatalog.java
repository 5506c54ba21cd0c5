/*
 * Turns a JSON response into a map from built-in UI texts to replacement texts, then rewrites the
 * texts of a live Swing component tree with it. from builds the catalog, apply walks the tree, and
 * text does each lookup. Each component keeps its original text in a client property, so a later
 * catalog, even an empty one, looks up the same original key rather than the already replaced
 * text. Texts match only by their exact full string, and a text with no entry maps back to its
 * original.
 */
package pimm.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/** Словарь текстов лаунчера: заменяет встроенные тексты значениями из ответа. */
final class LauncherCopyCatalog {

    /**
     * Client property holding the original text that serves as the lookup key for a label, button
     * or read-only text component.
     */
    private static final String SOURCE = "pimm.copy.source";

    /**
     * Client property holding the text the catalog last wrote, used to notice when other code has
     * changed the text since then.
     */
    private static final String LAST_APPLIED = "pimm.copy.lastApplied";

    /**
     * Limits on accepted entries, key length and value length; an entry over a limit is skipped
     * whole rather than truncated.
     */
    private static final int MAX_ENTRIES = 600;

    private static final int MAX_SOURCE = 240;

    private static final int MAX_VALUE = 1_200;

    private final String revision;

    private final Map<String, String> overrides;

    private LauncherCopyCatalog(String revision, Map<String, String> overrides) {
        this.revision = revision;
        this.overrides = Map.copyOf(overrides);
    }

    static LauncherCopyCatalog empty() {
        return new LauncherCopyCatalog("builtin", Map.of());
    }

    /**
     * A missing or non-object "copy" yields a catalog with no overrides; a missing or
     * non-primitive "revision" falls back to "remote".
     */
    static LauncherCopyCatalog from(JsonObject response) {
        if (response == null) {
            return empty();
        }
        String revision = string(response.get("revision"), "remote");
        JsonObject copy = response.has("copy") && response.get("copy").isJsonObject()
                ? response.getAsJsonObject("copy") : new JsonObject();
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : copy.entrySet()) {
            // Only accepted entries count toward the limit, so skipped ones never use up a slot;
            // JSON null is not a primitive and is skipped, while numbers and booleans are kept in
            // their string form.
            if (values.size() >= MAX_ENTRIES || entry.getKey() == null || entry.getKey().isBlank()
                    || entry.getKey().length() > MAX_SOURCE || entry.getValue() == null
                    || !entry.getValue().isJsonPrimitive()) {
                continue;
            }
            String value = entry.getValue().getAsString();
            if (value.length() <= MAX_VALUE) {
                values.put(entry.getKey(), value);
            }
        }
        return new LauncherCopyCatalog(revision, values);
    }

    String revision() { return revision; }

    int size() { return overrides.size(); }

    /**
     * Falls back to the key itself, so an unknown text maps to its own original.
     */
    String text(String source) {
        return overrides.getOrDefault(source, source);
    }

    /**
     * Visits the root and then every descendant depth first; components added after the call keep
     * their texts until apply runs again.
     */
    void apply(Component root) {
        if (root == null) {
            return;
        }
        applyOne(root);
        if (root instanceof JTabbedPane tabs) {
            for (int index = 0; index < tabs.getTabCount(); index++) {
                // Tab keys are stored on the tabbed pane by position, so the key belongs to an
                // index rather than to a particular tab.
                String source = remembered(tabs, "tab." + index, tabs.getTitleAt(index));
                tabs.setTitleAt(index, text(source));
            }
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                apply(child);
            }
        }
    }

    private void applyOne(Component component) {
        if (component instanceof JLabel label) {
            applyText(label, label.getText(), label::setText);
        } else if (component instanceof AbstractButton button) {
            applyText(button, button.getText(), button::setText);
        } else if (component instanceof JTextComponent text && !text.isEditable()) {
            applyText(text, text.getText(), text::setText);
        }
        if (component instanceof JComponent swing) {
            Border border = swing.getBorder();
            if (border instanceof TitledBorder titled) {
                // The border title is remembered once and never refreshed, so a title other code
                // sets later does not become a new key.
                String source = remembered(swing, "pimm.copy.border", titled.getTitle());
                titled.setTitle(text(source));
            }
        }
    }

    private void applyText(JComponent component, String current, Consumer<String> setter) {
        Object lastApplied = component.getClientProperty(LAST_APPLIED);
        // Example: a label reading "Play" gets its override and LAST_APPLIED stores it; if code
        // later sets "Stop", that differs from LAST_APPLIED, so "Stop" becomes the new key, while
        // an untouched label keeps "Play" as its key, and a newer catalog without that entry puts
        // "Play" back.
        if (lastApplied instanceof String previous && !Objects.equals(current, previous)) {
            component.putClientProperty(SOURCE, current == null ? "" : current);
        }
        String source = remembered(component, SOURCE, current);
        String replacement = text(source);
        // The setter runs only when the text really changes.
        if (!Objects.equals(current, replacement)) {
            setter.accept(replacement);
        }
        component.putClientProperty(LAST_APPLIED, replacement);
    }

    /**
     * On the first visit this stores the current text, with null stored as an empty string, and
     * returns it; on later visits it returns the stored value, so the first text seen stays the
     * key.
     */
    private static String remembered(JComponent component, String property, String current) {
        Object previous = component.getClientProperty(property);
        if (previous instanceof String value) {
            return value;
        }
        String source = current == null ? "" : current;
        component.putClientProperty(property, source);
        return source;
    }

    private static String string(JsonElement value, String fallback) {
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }
}
