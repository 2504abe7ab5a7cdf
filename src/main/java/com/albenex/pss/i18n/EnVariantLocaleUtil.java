/*
 * Holds the steps shared by the variant-locale generator: parsing locale arguments into requests,
 * reading and flattening an en.json pack into ng_-prefixed keys, merging those onto the original
 * strings, translating values from UK English to the target variant, and mapping a language to its
 * locale and YAML file name. The prefixes defined here are the key namespaces the caller uses when
 * building the combined string map. All methods are static and keep no state.
 */
package com.albenex.pss.i18n;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared plumbing for generating English-variant UiBundle YAML files from
 * the English UiBundle strings and prefixed web strings.
 */
public final class EnVariantLocaleUtil {

  /** The UiBundle accessor names the canonical English base. */
  public static final String EN_ACCESSOR = "en";

  /** Key prefix for web strings. */
  public static final String WEB_PREFIX = "web_";
  /** Key prefix for JSON strings; only present when an en.json was parsed. */
  public static final String NG_PREFIX = "ng_";

  /**
   * Key prefix for login reason strings taken from the English UiBundle.
   */
  public static final String LOGIN_PREFIX = "login_";

  private EnVariantLocaleUtil() {
    // Utility
  }

  /** One requested output locale and the optional JSON file to read. */
  public record LocaleRequest(VarConWordMapping.VarConLanguage language, String enJsonPath) {}

  /**
   * Parses the generator arguments into one {@link LocaleRequest} per recognized
   * locale. A ".json" argument immediately following {@code US} is treated as the en.json path.
   */
  public static List<LocaleRequest> parseLocaleArgs(String[] args) throws IOException {
    // Set right after a US argument so that only the next argument is checked for a .json path.
    boolean canBeJson = false;
    VarConWordMapping.VarConLanguage lastSeenLanguage = null;
    LinkedHashMap<VarConWordMapping.VarConLanguage, LocaleRequest> requestMap = new LinkedHashMap<>();
    for (String arg : args) {
      // Cleared whatever the argument is; an argument that is not a .json path is then parsed as a
      // locale, so 'US AUS' gives US with no path and then AUS.
      if (canBeJson) {
        canBeJson = false;
        // The only argument in addition to the locale that isn't yet understood is a JSON file path
        if (arg.toLowerCase().endsWith(".json")) {
          requestMap.put(lastSeenLanguage, new LocaleRequest(lastSeenLanguage, arg));
          continue;
        }
      }
      // After any locale other than US, a .json argument reaches here and throws as an
      // unrecognized language.
      VarConWordMapping.VarConLanguage currentLanguage = parseLanguage(arg);
      // US is a special case which accepts the path to the ngJson
      if (currentLanguage == VarConWordMapping.VarConLanguage.US) {
        canBeJson = true;
      }
      // A repeated locale replaces its earlier request but keeps its first position, so 'US a.json
      // US' ends with a US request whose path is null.
      requestMap.put(currentLanguage, new LocaleRequest(currentLanguage, null));
      lastSeenLanguage = currentLanguage;
    }
    // Stream.toList returns an unmodifiable list.
    return requestMap.values().stream().toList();
  }

  private static VarConWordMapping.VarConLanguage parseLanguage(String arg) throws IOException {
    try {
      // Matching ignores case, so 'us' selects US.
      return VarConWordMapping.VarConLanguage.valueOf(arg.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new IOException("Unrecognized language " + arg + "; expected " + Arrays.deepToString(VarConWordMapping.VarConLanguage.values()));
    }
  }

  /**
   * Parses a JSON language pack into a map from dot-joined key path
   * to its string value.
   */
  public static LinkedHashMap<String, String> readNgStrings(File jsonFile) throws IOException {
    try (Reader reader = new FileReader(jsonFile, StandardCharsets.UTF_8)) {
      JsonElement parsedJson = JsonParser.parseReader(reader);
      // A top-level array or primitive has no named keys to flatten and is rejected.
      if (!parsedJson.isJsonObject()) {
        throw new IOException("Expected JSON object at " + jsonFile);
      }
      LinkedHashMap<String, String> ngStrings = new LinkedHashMap<>();
      flattenJson(parsedJson.getAsJsonObject(), "", ngStrings);
      return ngStrings;
    }
  }

  private static void flattenJson(JsonObject parsedJson, String path, Map<String, String> ngStrings) {
    for (Map.Entry<String, JsonElement> e : parsedJson.entrySet()) {
      // Nested names are joined with dots, and the prefix is added once at the leaf, so
      // {"a":{"b":"x"}} yields ng_a.b mapped to x.
      String key = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
      JsonElement value = e.getValue();
      if (value.isJsonObject()) {
        flattenJson(value.getAsJsonObject(), key, ngStrings);
      } else if (value.isJsonPrimitive()) {
        ngStrings.put(NG_PREFIX + key, value.getAsString());
      }
    }
  }

  /**
   * Returns a copy of the original strings with the JSON strings added on
   * top; JSON strings replace original strings with the same key.
   */
  public static LinkedHashMap<String, String> withNgStrings(Map<String, String> originalStrings,
                                                            Map<String, String> ngStrings) {
    // Copies first, so the caller's map, which it reuses for other locales, stays unmodified;
    // putAll lets a JSON value win on an equal key.
    LinkedHashMap<String, String> merged = new LinkedHashMap<>(originalStrings);
    merged.putAll(ngStrings);
    return merged;
  }

  /**
   * Applies language-variant word substitutions and format corrections to the
   * provided strings. Only entries whose value actually changed are returned,
   * plus the format strings of the target language.
   *
   * @param allStrings the original strings, keyed.
   * @param targetLanguage the generator language enum.
   * @return the translated strings, keyed; unchanged strings are omitted.
   */
  public static LinkedHashMap<String, String> translateStrings(Map<String, String> allStrings,
                                                               VarConWordMapping.VarConLanguage targetLanguage
                                                              )
                                                                throws IOException {
    LinkedHashMap<String, String> translatedStrings = new LinkedHashMap<>();
    // Source text is always read as UK spelling, whatever the target.
    VarConWordMapping mapping = new VarConWordMapping(VarConWordMapping.VarConLanguage.UK, targetLanguage);
    switch (targetLanguage) {
      case US:
        // Adds word replacements for US only, registering the singular and the plural form
        // separately.
        mapping.addReplacement("incident", "event");
        mapping.addReplacement("incidents", "events");
        break;
      default:
        break;
    }
    for (Map.Entry<String, String> e : allStrings.entrySet()) {
      String trans = mapping.translate(e.getValue());
      // An entry the mapping leaves unchanged is dropped, so the output holds only overrides; a
      // target whose mapping changes nothing yields just its format strings.
      if (!trans.equals(e.getValue())) {
        translatedStrings.put(e.getKey(), trans);
      }
    }

    // Added after translation, so these overwrite any translated entry with the same key; only US
    // gets format strings.
    switch (targetLanguage) {
      case US:
        translatedStrings.put("LongDateFormat", "MMMM DD YYYY");
        translatedStrings.put("ShortDateFormat", "MM/DD/YYYY");
        translatedStrings.put("LiveStreamRecordingBurninDateFormat", "MM/dd/yy h:mm:ss A z");
        translatedStrings.put("TimeFormat", "h:mm A");
        translatedStrings.put("TimeSecsFormat", "h:mm:ss A");
        translatedStrings.put("web_shortHumanDateFormat", "MMM Do");
        break;
      default:
        break;
    }
    return translatedStrings;
  }

  /** Maps a generator language enum onto the output YAML locale name. */
  public static String localeName(VarConWordMapping.VarConLanguage targetLanguage) throws IOException {
    // Any other language, including the UK source variant, throws IOException, so no YAML can be
    // named for it.
    return switch (targetLanguage) {
      case AUS -> "en_AU";
      case US -> "en_US";
      case CANADA -> "en_CA";
      default -> throw new IOException("Locale name unknown for " + targetLanguage);
    };
  }

  /** The UiBundle YAML file name for a locale, for example {@code UiBundle_en_US.yaml}. */
  public static String yamlFileName(String localeName) {
    return "UiBundle_" + localeName + ".yaml";
  }
}
