/*
 * Command-line entry point that builds one map of all English source strings, then for each
 * requested locale translates it and writes the changed strings as a UiBundle YAML into the source
 * tree. main parses the arguments through EnVariantLocaleUtil.parseLocaleArgs and calls
 * constructOriginalStringMap once. For the US locale it may first merge in strings read from an
 * en.json. Each result goes through makeUiBundle, which derives the file name from the locale. Any
 * failure ends the process with exit code 1.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command-line tool to translate the server-side UiBundle strings and the web
 * UI strings (from Strings.ts) to a specified variant of English. Writes one
 * UiBundle YAML per requested locale.
 *
 * Supported locales are defined by {@link VarConWordMapping.VarConLanguage}.
 *
 * Usage:
 *   CreateEnVariantLocale [&lt;locale&gt; [en.json]]+
 *
 * To create several variants in a single run, list several locales, for
 * example 'CreateEnVariantLocale US AUS'.
 *
 * A JSON file may follow the US locale; its strings are added to the strings
 * translated for that locale.
 */
public class CreateEnVariantLocale {

  public static void main(String[] args) {
    try {
      // With no arguments nothing would be generated, so it fails early and lists the accepted
      // names; the Error is caught below and gives exit code 1.
      if (args.length == 0) {
        throw new Error("Specify locales from " + Arrays.deepToString(VarConWordMapping.VarConLanguage.values()));
      }
      // Built once and shared by every request; the US merge works on a copy, so later locales
      // still see the unmerged strings.
      LinkedHashMap<String, String> originalStrings = constructOriginalStringMap();
      // All arguments are parsed before the first file is written, so an unknown locale aborts the
      // run with no output; requests come one per distinct locale in first-seen order.
      for (EnVariantLocaleUtil.LocaleRequest request : EnVariantLocaleUtil.parseLocaleArgs(args)) {
        Map<String, String> sourceStrings = originalStrings;
        // Only US can carry an en.json; when it is absent or unreadable the original strings are
        // translated alone.
        if (request.language() == VarConWordMapping.VarConLanguage.US) {
          LinkedHashMap<String, String> ngStrings = tryReadNgStrings(request.enJsonPath());
          if (ngStrings != null) {
            sourceStrings = EnVariantLocaleUtil.withNgStrings(originalStrings, ngStrings);
          }
        }
        makeUiBundle(EnVariantLocaleUtil.translateStrings(sourceStrings, request.language()),
                     request.language());
      }
      // The catch below turns every Throwable, Errors included, into exit status 1.
      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Attempts to read and flatten the en.json language pack at the specified
   * path. Returns null with a warning on stderr if the path is missing, the
   * file is absent, or parsing the file fails, so the caller can continue
   * with just the web and UiBundle strings.
   */
  private static LinkedHashMap<String, String> tryReadNgStrings(String pathValue) {
    if (pathValue == null) {
      System.err.println("WARNING: No en.json supplied for US locale; falling back to UK language pack");
      return null;
    }
    File file = new File(pathValue);
    // isFile is false both for a missing path and for a directory, and both cases fall back.
    if (!file.isFile()) {
      System.err.println("WARNING: en.json not found at " + file.getAbsolutePath()
                         + "; falling back to UK language pack");
      return null;
    }
    try {
      System.out.println("Constructing map from JSON file " + file.getAbsolutePath());
      return EnVariantLocaleUtil.readNgStrings(file);
    } catch (Exception e) {
      System.err.println("WARNING: Failed to read en.json at " + file.getAbsolutePath()
                         + " (" + e.getMessage() + "); falling back to UK language pack");
      return null;
    }
  }

  /**
   * Constructs a map of original string values with keys that match keys
   * in the UiBundle file used to look up those strings. The map includes
   * web strings from Strings.ts and the strings of {@link UiBundle}.
   */
  public static LinkedHashMap<String, String> constructOriginalStringMap() throws IOException {
    // Web strings are prefixed with 'web_'.
    File stringsTs = ExtractWebStrings.findStringsTsFile();
    ExtractWebStrings.WebStringResults webStrings = ExtractWebStrings.extractStrings(stringsTs);

    // Runs before the copy below, so any change it makes to webStrings.strings is what gets
    // copied.
    webStrings.applyTerms();

    // Web strings with common keys are skipped
    UiBundle.Accessor en = UiBundle.getAccessor(EnVariantLocaleUtil.EN_ACCESSOR);

    // Now construct full list of original strings
    LinkedHashMap<String, String> allStrings = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : webStrings.strings.entrySet()) {
      // Kept names gain the web_ prefix, so a web key 'save' is stored as 'web_save'.
      if (!en.isCommonKeyWebName(e.getKey())) {
        allStrings.put(EnVariantLocaleUtil.WEB_PREFIX + e.getKey(), e.getValue());
      }
    }

    // UiBundle strings:
    for (UiBundle.Key key : UiBundle.Key.values()) {
      // UiBundle keys are stored unprefixed under their enum name, after all web strings in
      // insertion order.
      allStrings.put(key.name(), en.getString(key));
    }

    // UiBundle login reasons:
    for (String k : en.getLoginKeys().keySet()) {
      // Login reason keys are stored with the login_ prefix, so a key 'expired' becomes
      // 'login_expired'.
      allStrings.put(EnVariantLocaleUtil.LOGIN_PREFIX + k, en.getLoginKeys().get(k));
    }
    return allStrings;
  }

  /**
   * @see EnVariantLocaleUtil#translateStrings
   */
  public static LinkedHashMap<String, String> translateStrings(LinkedHashMap<String, String> allStrings,
                                                               VarConWordMapping.VarConLanguage targetLanguage
                                                              )
                                                                throws IOException {
    // Thin delegate: callers here pass a LinkedHashMap, while the shared helper accepts any Map.
    return EnVariantLocaleUtil.translateStrings(allStrings, targetLanguage);
  }

  private static void makeUiBundle(HashMap<String, String> strings, VarConWordMapping.VarConLanguage targetLanguage)
    throws IOException {
    // Throws for a language without an en_ locale mapping, aborting the run through main's catch;
    // files already written for earlier locales remain.
    String localeName = EnVariantLocaleUtil.localeName(targetLanguage);
    String yaml = UiBundle.mapToYaml(strings, localeName);
    // Resolved against the current working directory (the project folder), beside UiBundle.yaml in
    // src/main/resources/com/albenex/pss/i18n.
    File packageDir = new File("src/main/resources", CreateEnVariantLocale.class.getPackageName().replace('.', File.separatorChar));
    File targetYamlFile = new File(packageDir, EnVariantLocaleUtil.yamlFileName(localeName));
    System.err.println("Writing file " + targetYamlFile);
    // The writer is closed by try-with-resources even when append fails.
    try (Writer w = IoUtil.utf8Writer(targetYamlFile)) {
      w.append(yaml);
    }
  }
}
