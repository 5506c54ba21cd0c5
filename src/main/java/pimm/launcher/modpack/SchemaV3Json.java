/*
 * Static helpers that turn JSON text into Gson trees and read fields under strict rules.
 * parseObject first streams the raw text through a strict JsonReader to reject duplicate keys and
 * trailing data, and only then builds the tree. The field readers then check type, exact key sets,
 * length, surrounding whitespace, canonical integers, hashes, timestamps and enum names. Every
 * failure surfaces as an IOException whose message starts with the caller's level label, and
 * canonical renders a tree as compact text with sorted object keys.
 */
package pimm.launcher.modpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Strict JSON validation helpers: exact object shapes, canonical values, no duplicate keys. */
final class SchemaV3Json {
  /**
   * Accepts only seconds precision plus exactly seven fraction digits and a literal +00:00 suffix,
   * so the longest accepted text is 33 characters, inside the 35 limit used below; STRICT
   * resolution rejects impossible dates such as month 13 or day 30 of February.
   */
  private static final DateTimeFormatter PRODUCER_TIMESTAMP = new DateTimeFormatterBuilder()
      .appendPattern("uuuu-MM-dd'T'HH:mm:ss").appendFraction(ChronoField.NANO_OF_SECOND, 7, 7, true)
      .appendLiteral("+00:00").toFormatter(Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

  private SchemaV3Json() {}

  static JsonObject parseObject(final String json, final String level) throws IOException {
    if (json == null) {
      throw new IOException(level + ": пустой JSON");
    }
    // A JsonObject is a map and cannot show repeated keys, so they must be caught on the raw text
    // before the tree is built; the strict syntax checks also come only from this scan.
    rejectDuplicateKeys(json, level);
    try {
      final JsonElement parsed = JsonParser.parseString(json);
      if (!parsed.isJsonObject()) {
        throw new IOException(level + ": корень должен быть объектом");
      }
      return parsed.getAsJsonObject();
    } catch (IOException failure) {
      throw failure;
    } catch (RuntimeException failure) {
      throw new IOException(level + ": повреждён JSON", failure);
    }
  }

  /**
   * REPORT makes malformed or unmappable bytes throw instead of being silently replaced with
   * U+FFFD.
   */
  static String decodeUtf8(final byte[] bytes, final String level) throws IOException {
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException failure) {
      throw new IOException(level + ": некорректный UTF-8", failure);
    }
  }

  /**
   * Key sets must match exactly, in any order; for expected {a,b} and actual {a,c} the message
   * reports missing=[b], extra=[c].
   */
  static void exactShape(final JsonObject value, final String level, final String... fieldNames)
      throws IOException {
    final Set<String> expected = Set.of(fieldNames);
    if (!value.keySet().equals(expected)) {
      final Set<String> missing = new HashSet<>(expected);
      missing.removeAll(value.keySet());
      final Set<String> extra = new HashSet<>(value.keySet());
      extra.removeAll(expected);
      throw new IOException(level + ": неверная форма объекта; missing=" + missing + ", extra=" + extra);
    }
  }

  static JsonObject object(final JsonObject parent, final String field, final String level)
      throws IOException {
    final JsonElement value = parent.get(field);
    if (value == null || !value.isJsonObject()) {
      throw new IOException(level + ": " + field + " должен быть объектом");
    }
    return value.getAsJsonObject();
  }

  /**
   * The maximum is inclusive: an array of exactly maximum elements is accepted.
   */
  static JsonArray array(final JsonObject parent, final String field, final String level,
      final int maximum) throws IOException {
    final JsonElement value = parent.get(field);
    if (value == null || !value.isJsonArray()) {
      throw new IOException(level + ": " + field + " должен быть массивом");
    }
    final JsonArray array = value.getAsJsonArray();
    if (array.size() > maximum) {
      throw new IOException(level + ": превышен лимит " + field);
    }
    return array;
  }

  /**
   * For elements read from an array, where there is no field name to report.
   */
  static JsonObject arrayObject(final JsonElement value, final String level) throws IOException {
    if (value == null || !value.isJsonObject()) {
      throw new IOException(level + ": элемент должен быть объектом");
    }
    return value.getAsJsonObject();
  }

  static String text(final JsonObject parent, final String field, final String level, final int limit)
      throws IOException {
    final JsonElement value = parent.get(field);
    if (value == null || value.isJsonNull() || !value.isJsonPrimitive()
        || !value.getAsJsonPrimitive().isString()) {
      throw new IOException(level + ": " + field + " должен быть строкой");
    }
    final String text = value.getAsString();
    // Rejects empty text, text longer than limit in UTF-16 units, and any leading or trailing
    // whitespace, so " x" and "x " both fail.
    if (text.isEmpty() || text.length() > limit || !text.equals(text.strip())) {
      throw new IOException(level + ": неканонический " + field);
    }
    return text;
  }

  /**
   * The key must be present: an explicit JSON null yields null, while an absent key is an error.
   */
  static String nullableText(final JsonObject parent, final String field, final String level,
      final int limit) throws IOException {
    if (!parent.has(field)) {
      throw new IOException(level + ": отсутствует " + field);
    }
    return parent.get(field).isJsonNull() ? null : text(parent, field, level, limit);
  }

  static boolean bool(final JsonObject parent, final String field, final String level)
      throws IOException {
    final JsonElement value = parent.get(field);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
      throw new IOException(level + ": " + field + " должен быть boolean");
    }
    return value.getAsBoolean();
  }

  static long integer(final JsonObject parent, final String field, final String level,
      final long minimum, final long maximum) throws IOException {
    final JsonElement value = parent.get(field);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
      throw new IOException(level + ": " + field + " должен быть целым JSON number");
    }
    // Gson keeps the number's source text, so the regex sees exactly what was written: "01", "-1",
    // "1.0" and "1e3" all fail, and negative values never pass.
    final String source = value.getAsString();
    if (!source.matches("0|[1-9][0-9]*")) {
      throw new IOException(level + ": " + field + " не является canonical integer");
    }
    // A bounds failure thrown inside this try is not caught below and propagates as is; only a
    // digit string too large for a long, such as twenty digits, reaches the NumberFormatException
    // branch.
    try {
      final long result = Long.parseLong(source);
      if (result < minimum || result > maximum) {
        throw new IOException(level + ": " + field + " вне границ");
      }
      return result;
    } catch (NumberFormatException failure) {
      throw new IOException(level + ": некорректный " + field, failure);
    }
  }

  /**
   * Both bounds are ints, so a value that passed integer fits in an int and toIntExact cannot
   * throw here.
   */
  static int intValue(final JsonObject parent, final String field, final String level,
      final int minimum, final int maximum) throws IOException {
    return Math.toIntExact(integer(parent, field, level, minimum, maximum));
  }

  static String sha256(final JsonObject parent, final String field, final String level)
      throws IOException {
    // Length 64 is checked by text first; the regex then allows only lowercase hex, so uppercase
    // digests fail.
    final String value = text(parent, field, level, 64);
    if (!value.matches("[0-9a-f]{64}")) {
      throw new IOException(level + ": неканонический SHA-256 " + field);
    }
    return value;
  }

  static String nullableSha256(final JsonObject parent, final String field, final String level)
      throws IOException {
    if (!parent.has(field)) {
      throw new IOException(level + ": отсутствует " + field);
    }
    return parent.get(field).isJsonNull() ? null : sha256(parent, field, level);
  }

  /**
   * Parses the text, then formats the result back and requires an identical string, so only the
   * one canonical spelling of each instant passes.
   */
  static String producerTimestamp(final JsonObject parent, final String field,
      final String level) throws IOException {
    final String text = text(parent, field, level, 35);
    try {
      final LocalDateTime value = LocalDateTime.parse(text, PRODUCER_TIMESTAMP);
      if (!text.equals(PRODUCER_TIMESTAMP.format(value))) {
        throw new IOException(level + ": timestamp не canonical");
      }
      return text;
    } catch (IOException failure) {
      throw failure;
    } catch (RuntimeException failure) {
      // DateTimeParseException is a RuntimeException and is wrapped here.
      throw new IOException(level + ": некорректный canonical timestamp", failure);
    }
  }

  static <E extends Enum<E>> E exactEnum(final JsonObject parent, final String field,
      final String level, final Class<E> type) throws IOException {
    final String value = text(parent, field, level, 64);
    try {
      // valueOf matches the constant name case-sensitively and throws IllegalArgumentException
      // when none matches, so "foo" fails for a constant named FOO.
      final E constant = Enum.valueOf(type, value);
      if (!constant.name().equals(value)) {
        throw new IOException(level + ": неканонический " + field);
      }
      return constant;
    } catch (IllegalArgumentException failure) {
      throw new IOException(level + ": некорректный " + field, failure);
    }
  }

  static String upperToken(final JsonObject parent, final String field, final String level)
      throws IOException {
    final String value = text(parent, field, level, 128);
    // Must start with an uppercase letter followed by uppercase letters, digits or underscores;
    // the 128 limit of text and the regex's 1 plus 127 characters agree.
    if (!value.matches("[A-Z][A-Z0-9_]{0,127}")) {
      throw new IOException(level + ": неканонический " + field);
    }
    return value;
  }

  /**
   * Objects get keys sorted in natural String order and no whitespace, arrays keep their element
   * order, and recursion follows the nesting depth.
   */
  static String canonical(final JsonElement value) {
    if (value.isJsonObject()) {
      final ArrayList<String> names = new ArrayList<>(value.getAsJsonObject().keySet());
      names.sort(Comparator.naturalOrder());
      final StringBuilder result = new StringBuilder("{");
      for (int i = 0; i < names.size(); i++) {
        if (i > 0) {
          result.append(',');
        }
        final String name = names.get(i);
        // The name is wrapped in quotes, reparsed into a JSON string primitive and printed by its
        // toString, so the key gets Gson's own string escaping.
        result.append(JsonParser.parseString("\"" + escape(name) + "\"")).append(':')
            .append(canonical(value.getAsJsonObject().get(name)));
      }
      return result.append('}').toString();
    }
    if (value.isJsonArray()) {
      final StringBuilder result = new StringBuilder("[");
      for (int i = 0; i < value.getAsJsonArray().size(); i++) {
        if (i > 0) {
          result.append(',');
        }
        result.append(canonical(value.getAsJsonArray().get(i)));
      }
      return result.append(']').toString();
    }
    // Strings, numbers, booleans and null use Gson's toString, so numbers keep their source text.
    return value.toString();
  }

  private static String escape(final String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static void rejectDuplicateKeys(final String json, final String level)
      throws IOException {
    // STRICT rejects comments, unquoted names, single quotes and other lenient syntax that
    // JsonParser would otherwise accept.
    try (JsonReader reader = new JsonReader(new StringReader(json))) {
      reader.setStrictness(Strictness.STRICT);
      scan(reader, level);
      // After the one top-level value the reader must be at the end; any further content fails
      // here or in peek itself.
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new IOException(level + ": trailing JSON data");
      }
    } catch (IOException failure) {
      throw failure;
    } catch (RuntimeException failure) {
      throw new IOException(level + ": повреждён JSON", failure);
    }
  }

  /**
   * Each object gets its own key set, so {"a":1,"a":2} fails while {"a":{"a":1}} and repeated keys
   * in sibling objects pass.
   */
  private static void scan(final JsonReader reader, final String level) throws IOException {
    switch (reader.peek()) {
      case BEGIN_OBJECT:
        reader.beginObject();
        final Set<String> keys = new HashSet<>();
        while (reader.hasNext()) {
          final String key = reader.nextName();
          if (!keys.add(key)) {
            throw new IOException(level + ": duplicate key " + key);
          }
          scan(reader, level);
        }
        reader.endObject();
        break;
      case BEGIN_ARRAY:
        reader.beginArray();
        while (reader.hasNext()) {
          scan(reader, level);
        }
        reader.endArray();
        break;
      // nextString also consumes numbers, reading their text without converting them.
      case STRING, NUMBER:
        reader.nextString();
        break;
      case BOOLEAN:
        reader.nextBoolean();
        break;
      case NULL:
        reader.nextNull();
        break;
      // Reached only for tokens that cannot start a value, such as END_DOCUMENT on empty input.
      default:
        throw new IOException(level + ": unexpected JSON token " + reader.peek());
    }
  }
}
