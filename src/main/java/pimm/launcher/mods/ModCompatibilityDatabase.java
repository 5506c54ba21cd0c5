/*
 * Warns about known-bad mod combinations by checking the installed mods from a `ModScanner` scan
 * against rules in the bundled `/pimm/mod-compatibility.json` resource. Mod ids are compared
 * ignoring case. A rule produces a warning only when every mod it lists is installed. A missing
 * resource, or any runtime failure while parsing or applying the rules, surfaces as an
 * `IOException`.
 */
package pimm.launcher.mods;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ModCompatibilityDatabase {
    public List<Warning> evaluate(ModScanner.ScanResult scan) throws IOException {
        // Ids are lowercased with `Locale.ROOT` on both sides, so "JEI" in a jar and "jei" in a
        // rule still match.
        Set<String> installed = new HashSet<>();
        for (ModScanner.ModInfo mod : scan.mods()) {
            installed.add(mod.id().toLowerCase(Locale.ROOT));
        }
        try (InputStream input = ModCompatibilityDatabase.class
                .getResourceAsStream("/pimm/mod-compatibility.json")) {
            if (input == null) {
                throw new IOException("База совместимости модов PIMM отсутствует");
            }
            RuleSet rules = new Gson().fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8),
                    RuleSet.class
            );
            List<Warning> warnings = new ArrayList<>();
            // Guards JSON that parses to null or has no `rules` key, yielding an empty list
            // instead of a failure.
            if (rules != null && rules.rules != null) {
                for (Rule rule : rules.rules) {
                    // Without this skip, `allMatch` on an empty list returns true, so the rule
                    // would fire for every installation.
                    if (rule.mods == null || rule.mods.isEmpty()) continue;
                    boolean allPresent = rule.mods.stream()
                            .map(value -> value.toLowerCase(Locale.ROOT))
                            .allMatch(installed::contains);
                    if (allPresent) {
                        // A missing severity defaults to "warning", and a missing message is built
                        // from the ids, e.g. "optifine + sodium".
                        warnings.add(new Warning(
                                rule.severity == null ? "warning" : rule.severity,
                                rule.message == null ? String.join(" + ", rule.mods) : rule.message,
                                List.copyOf(rule.mods)
                        ));
                    }
                }
            }
            return List.copyOf(warnings);
        } catch (RuntimeException error) {
            throw new IOException("Повреждена база совместимости модов PIMM", error);
        }
    }

    public record Warning(String severity, String message, List<String> mods) {}

    /**
     * Fields are filled reflectively by Gson from matching JSON keys, so renaming them changes the
     * expected file format.
     */
    private static final class RuleSet {
        List<Rule> rules;
    }

    private static final class Rule {
        List<String> mods;
        String severity;
        String message;
    }
}
