/*
 * Chooses which bug reports a list shows by their status field, reducing any status to NEW,
 * REVIEWING or RESOLVED; OPEN covers everything not resolved, and toString supplies the labels
 * shown in the UI.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Фильтр списка баг-репортов по статусу. */
enum BugReportFilter {
    OPEN("ОТКРЫТЫЕ"), NEW("НОВЫЕ"), REVIEWING("В РАБОТЕ"), RESOLVED("ПРОВЕРЕННЫЕ"), ALL("ВСЕ");

    private final String label;
    BugReportFilter(String label) { this.label = label; }

    /**
     * Starts on OPEN when any object entry is unresolved or when there are no object entries at
     * all; if every report is resolved, it starts on ALL so the list is not empty.
     */
    static BugReportFilter initial(JsonArray reports) {
        boolean hasReports = false;
        if (reports != null) {
            for (JsonElement element : reports) {
                if (!element.isJsonObject()) continue;
                hasReports = true;
                if (OPEN.matches(element.getAsJsonObject())) return OPEN;
            }
        }
        return hasReports ? ALL : OPEN;
    }

    /**
     * OPEN accepts both NEW and REVIEWING; e.g. status "reviewing" becomes REVIEWING and matches
     * REVIEWING, OPEN and ALL.
     */
    boolean matches(JsonObject envelope) {
        String state = state(envelope);
        return this == ALL || this == OPEN && !"RESOLVED".equals(state)
                || name().equals(state);
    }

    /**
     * Missing, non-string or unknown statuses all count as NEW, and the comparison ignores case.
     */
    static String state(JsonObject envelope) {
        String value = "NEW";
        try {
            if (envelope != null && envelope.has("status")
                    && envelope.get("status").isJsonPrimitive()
                    && envelope.getAsJsonPrimitive("status").isString()) {
                value = envelope.get("status").getAsString().toUpperCase(Locale.ROOT);
            }
        } catch (RuntimeException ignored) { return "NEW"; }
        return "REVIEWING".equals(value) || "RESOLVED".equals(value) ? value : "NEW";
    }
    @Override public String toString() { return label; }
}
