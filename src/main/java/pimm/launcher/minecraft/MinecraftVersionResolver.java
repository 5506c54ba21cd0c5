/*
 * Loads a Minecraft version descriptor from the game's versions folder or a preferred directory,
 * follows its inheritsFrom chain and folds each parent under its child into one JSON object.
 * Merging starts from the parent and lets child entries win, except for a few keys. Libraries are
 * deduplicated by coordinates, jvm and game arguments are concatenated parent-first, nested
 * objects merge recursively and a jar name is carried down from the parent. The static arguments
 * method then walks the merged result and keeps the tokens whose rules match the running operating
 * system and the caller's feature flags.
 */
package pimm.launcher.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Resolves Mojang version JSON inheritance and evaluates argument rules. */
public final class MinecraftVersionResolver {
  /**
   * Cap on inheritsFrom hops; the first descriptor is depth 0, so at most 32 descriptors are read
   * before resolution fails with an IOException.
   */
  private static final int MAX_INHERITANCE_DEPTH = 32;
  private final Path gameRoot;

  public MinecraftVersionResolver(Path gameRoot) {
    // Stored absolute and normalized so requireInsideVersions compares paths against the same
    // prefix form.
    this.gameRoot = gameRoot.toAbsolutePath().normalize();
  }

  /**
   * Rejects null, blank and slash-containing ids before any path is built, so the id is a single
   * path segment. preferredDirectory applies only to this first id, because ancestors are resolved
   * with null.
   */
  public JsonObject resolve(String versionId, Path preferredDirectory) throws IOException {
    if (versionId == null
        || versionId.isBlank()
        || versionId.contains("/")
        || versionId.contains("\\"))
      throw new IOException("Недопустимый идентификатор Minecraft: " + versionId);
    return resolve(versionId, preferredDirectory, new HashSet<>(), 0);
  }

  private JsonObject resolve(
      String versionId, Path preferredDirectory, Set<String> visiting, int depth)
      throws IOException {
    if (depth >= MAX_INHERITANCE_DEPTH)
      throw new IOException("Слишком глубокая цепочка наследования Minecraft");
    // visiting holds only the ids on the current chain, so an id seen again means a loop such as A
    // inheriting from B inheriting from A.
    if (!visiting.add(versionId))
      throw new IOException("Циклическое inheritsFrom у версии " + versionId);
    try {
      JsonObject child = read(versionId, preferredDirectory);
      if (!child.has("inheritsFrom")) return child;
      JsonObject parent =
          resolve(child.get("inheritsFrom").getAsString(), null, visiting, depth + 1);
      return merge(parent, child);
    } finally {
      // Removing in finally keeps the set equal to the active chain even when a read or merge
      // throws.
      visiting.remove(versionId);
    }
  }

  /**
   * The standard versions/<id>/<id>.json path is checked for containment even when a preferred
   * file wins. The preferred file is used only if it exists as a regular file; otherwise the
   * standard one must exist.
   */
  private JsonObject read(String versionId, Path preferredDirectory) throws IOException {
    Path standard =
        gameRoot.resolve("versions").resolve(versionId).resolve(versionId + ".json").normalize();
    requireInsideVersions(standard);
    Path selected = standard;
    if (preferredDirectory != null) {
      Path local =
          preferredDirectory.toAbsolutePath().normalize().resolve(versionId + ".json").normalize();
      if (!local.startsWith(preferredDirectory.toAbsolutePath().normalize()))
        throw new IOException("Недопустимый путь версии Minecraft");
      if (Files.isRegularFile(local)) selected = local;
    }
    if (!Files.isRegularFile(selected))
      throw new IOException("Не найден файл версии Minecraft: " + selected);
    try {
      JsonElement parsed = JsonParser.parseString(Files.readString(selected, StandardCharsets.UTF_8));
      if (!parsed.isJsonObject()) throw new IllegalStateException("корень JSON не является объектом");
      return parsed.getAsJsonObject();
    } catch (RuntimeException error) {
      throw new IOException("Повреждён JSON версии Minecraft: " + selected, error);
    }
  }

  private void requireInsideVersions(Path path) throws IOException {
    Path versions = gameRoot.resolve("versions").toAbsolutePath().normalize();
    if (!path.toAbsolutePath().normalize().startsWith(versions))
      throw new IOException("Недопустимый путь версии Minecraft: " + path);
  }

  /**
   * Works on a deep copy of the parent so neither input is changed. Example: parent
   * {"id":"1.20","libraries":[a]} and child {"id":"x","inheritsFrom":"1.20","libraries":[b]} give
   * id "x", libraries [a, b], jar "1.20", and keep the child's inheritsFrom.
   */
  static JsonObject merge(JsonObject parent, JsonObject child) {
    JsonObject result = parent.deepCopy();
    // Captured before the child's keys overwrite id, so a child without its own jar falls back to
    // the parent's jar, or else the parent's id.
    String inheritedJar =
        parent.has("jar")
            ? parent.get("jar").getAsString()
            : parent.has("id") ? parent.get("id").getAsString() : null;
    for (Map.Entry<String, JsonElement> entry : child.entrySet()) {
      String name = entry.getKey();
      JsonElement value = entry.getValue();
      if ("libraries".equals(name) && value.isJsonArray()) {
        // If the parent has no libraries this passes null, which mergeLibraries accepts.
        result.add(name, mergeLibraries(result.getAsJsonArray(name), value.getAsJsonArray()));
      } else if ("arguments".equals(name) && value.isJsonObject()) {
        result.add(
            name,
            mergeArguments(
                result.has(name) ? result.getAsJsonObject(name) : null, value.getAsJsonObject()));
      } else if (value.isJsonObject() && result.has(name) && result.get(name).isJsonObject()) {
        result.add(name, mergeObjects(result.getAsJsonObject(name), value.getAsJsonObject()));
      } else {
        // Any other value from the child replaces the inherited one.
        result.add(name, value.deepCopy());
      }
    }
    if (!child.has("jar") && inheritedJar != null) result.addProperty("jar", inheritedJar);
    return result;
  }

  private static JsonArray mergeLibraries(JsonArray parent, JsonArray child) {
    LinkedHashMap<String, JsonArray> libraries = new LinkedHashMap<>();
    // LinkedHashMap keeps the first insertion position, so child libraries with a parent's key
    // replace all its entries in the parent's slot instead of moving to the end. Entries of one
    // side that share a key (one per OS rule) are all kept.
    if (parent != null)
      for (JsonElement item : parent)
        libraries.computeIfAbsent(libraryKey(item), key -> new JsonArray()).add(item.deepCopy());
    Set<String> childKeys = new HashSet<>();
    for (JsonElement item : child) {
      String key = libraryKey(item);
      if (childKeys.add(key)) libraries.put(key, new JsonArray());
      libraries.get(key).add(item.deepCopy());
    }
    JsonArray result = new JsonArray();
    libraries.values().forEach(result::addAll);
    return result;
  }

  /**
   * Keys a library by group:artifact, plus the classifier when present, so that a child entry for
   * the same coordinates replaces the parent's while different classifiers are kept apart.
   */
  private static String libraryKey(JsonElement item) {
    if (item.isJsonObject() && item.getAsJsonObject().has("name")) {
      // Example: "org.lwjgl:lwjgl:3.3.1:natives-linux" gives "org.lwjgl:lwjgl:natives-linux", so
      // versions differ but share a key. A name with one part, or an entry without a name, is
      // keyed by its whole JSON text.
      String[] coordinate = item.getAsJsonObject().get("name").getAsString().split(":");
      return coordinate.length >= 2
          ? coordinate[0] + ":" + coordinate[1] + (coordinate.length >= 4 ? ":" + coordinate[3] : "")
          : item.toString();
    }
    return item.toString();
  }

  private static JsonObject mergeArguments(JsonObject parent, JsonObject child) {
    // For jvm and game, the parent's tokens come before the child's, and empty results are not
    // added. Other keys under the child's arguments object are not copied.
    JsonObject result = parent == null ? new JsonObject() : parent.deepCopy();
    for (String kind : List.of("jvm", "game")) {
      JsonArray combined = new JsonArray();
      if (result.has(kind))
        result.getAsJsonArray(kind).forEach(item -> combined.add(item.deepCopy()));
      if (child.has(kind))
        child.getAsJsonArray(kind).forEach(item -> combined.add(item.deepCopy()));
      if (!combined.isEmpty()) result.add(kind, combined);
    }
    return result;
  }

  private static JsonObject mergeObjects(JsonObject parent, JsonObject child) {
    // Recurses only where both sides hold objects; arrays and primitives from the child replace
    // the parent's value.
    JsonObject result = parent.deepCopy();
    for (Map.Entry<String, JsonElement> entry : child.entrySet())
      if (entry.getValue().isJsonObject()
          && result.has(entry.getKey())
          && result.get(entry.getKey()).isJsonObject())
        result.add(
            entry.getKey(),
            mergeObjects(result.getAsJsonObject(entry.getKey()), entry.getValue().getAsJsonObject()));
      else result.add(entry.getKey(), entry.getValue().deepCopy());
    return result;
  }

  /** Returns argument tokens after evaluating the version's rules for the supplied features. */
  public static List<String> arguments(
      JsonObject version, String kind, Map<String, Boolean> features) {
    // A missing arguments object or kind yields an empty list. Plain strings pass unconditionally,
    // while objects contribute their value, a string or an array, only when rulesAllow accepts
    // them.
    if (!version.has("arguments") || !version.getAsJsonObject("arguments").has(kind))
      return List.of();
    List<String> result = new ArrayList<>();
    for (JsonElement element : version.getAsJsonObject("arguments").getAsJsonArray(kind)) {
      if (element.isJsonPrimitive()) {
        result.add(element.getAsString());
        continue;
      }
      if (!element.isJsonObject()) continue;
      JsonObject conditional = element.getAsJsonObject();
      if (!rulesAllow(conditional, features) || !conditional.has("value")) continue;
      JsonElement value = conditional.get("value");
      if (value.isJsonArray())
        value.getAsJsonArray().forEach(item -> result.add(item.getAsString()));
      else result.add(value.getAsString());
    }
    return List.copyOf(result);
  }

  static boolean rulesAllow(JsonObject conditional, Map<String, Boolean> features) {
    // Without rules an entry is allowed. Otherwise it starts disallowed and the last matching
    // rule's action decides. For [allow, disallow os=osx] the result is allowed everywhere except
    // osx, and if no rule matches it is false.
    if (!conditional.has("rules")) return true;
    boolean allowed = false;
    for (JsonElement element : conditional.getAsJsonArray("rules")) {
      JsonObject rule = element.getAsJsonObject();
      if (!ruleApplies(rule, features)) continue;
      allowed = "allow".equals(rule.get("action").getAsString());
    }
    return allowed;
  }

  private static boolean ruleApplies(JsonObject rule, Map<String, Boolean> features) {
    if (rule.has("os")) {
      JsonObject os = rule.getAsJsonObject("os");
      if (os.has("name") && !osName().equals(os.get("name").getAsString())) return false;
      // arch and version are regular expressions that must match the whole property value; arch is
      // lowercased first, version is not.
      if (os.has("arch")
          && !System.getProperty("os.arch", "")
              .toLowerCase(Locale.ROOT)
              .matches(os.get("arch").getAsString())) return false;
      if (os.has("version")
          && !System.getProperty("os.version", "")
              .matches(os.get("version").getAsString())) return false;
    }
    if (rule.has("features")) {
      for (Map.Entry<String, JsonElement> feature :
          rule.getAsJsonObject("features").entrySet()) {
        // A feature absent from the map counts as false, so a rule requiring {"is_demo_user":
        // false} applies when the caller omits that key.
        if (features.getOrDefault(feature.getKey(), false) != feature.getValue().getAsBoolean())
          return false;
      }
    }
    return true;
  }

  private static String osName() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    // Checked in this order; any other value, including a missing property, is treated as linux.
    if (os.contains("win")) return "windows";
    if (os.contains("mac")) return "osx";
    return "linux";
  }
}
