/*
 * Builds a YAML resource of English UI strings with word replacements applied to each string from
 * the original UI map. main supplies the replacement pairs, the key blacklist and the protected
 * snippets. bundle() runs process(), which walks
 * CreateEnVariantLocale.constructOriginalStringMap() and calls process(key, value) for each entry;
 * saveResults() then writes only the changed entries under one en_GB root key. The counters and
 * the unfound-sets are instance state, reset at the start of process() and shrunk as entries are
 * seen. A failure on any entry logs that entry and exits the JVM with status -1.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Performs text replacements on the strings in the standard shipped ui bundle and writes the
 * changed entries to a yaml file.
 * 
 * Replacements are straight substitutions between words or phrases (e.g. video -&gt; media).
 * Blacklisted keys are skipped and blacklisted snippets are left untouched.
 *
 */

public class AssetManUiBundler
{
  public static final void main(String ...args) throws IOException
  {
    // The first argument, when given, overrides the output path; any further arguments are
    // ignored.
    String outFilePath = args.length>0 ? args[0] : "src/main/resources/com/albenex/pss/i18n/UiBundleAssetManager.yaml";

    // Pairs are applied in this order, and each one replaces every occurrence of its left side in
    // the string built so far, so longer phrases must come before their substrings. If "video"
    // came before "videos", "two videos" would become "two medias"; in this order it becomes "two
    // media".
    String[][] replacements =
    {
        //key             replacement
        {"video footage", "media"},
        {"videos",  "media"},
        {"video(s)", "media"},
        {"a video", "media"},
        {"video",   "media"},
        {"Videos",  "Media"},
        {"Video",   "Media"},
    };

    // Entries whose key appears here are left out of the output entirely. Keys are trimmed, and a
    // blank or repeated key stops construction with an Error.
    String[] blacklistKeys =
    {
        "web_videoSupportError",
        "web_videoSharingRestrictRecording",
        "web_videoSharingRestrictError",
        "web_exportInformationMP4",
        "web_settingsGroupDeviceProfileBurnInDateTimeLabel",
        "web_settingsGroupDeviceProfileVideoResolutionLabel",
        "web_settingsGroupAutoFileExportBlurb",
        "web_settingsGroupAutoFileClearanceExportBlurb",
        "web_settingsGroupAutoFileMiddlewareExportBlurb",
        "web_deviceProfileSectionVideoSettings",
        "web_playerNoVideo",
        "web_playerControlsQuality",
        "web_wifiProfileDownloadOverWifiLabel",
        "web_wifiProfileVideoDownload",
        "web_wifiProfileUserNetworkUploadEnabled",
        "web_wifiProfileNetworkUploadEnabled",
        "web_rtspVideoCodec",
        "web_ivrChannelLiveViewVideo",
        "web_ivrChannelValidationLiveUri",
        "web_annotationTypeVideo",
        "StreamNoVideoAvailable",
        "StreamInterVideoDelay",
        "CompAnalysisDefaultRekognitionDescription",
        "CompAnalysisActivityTranscode",
        "CompAnalysisActivityAnalysis",
    };

    // Text matching a snippet is masked before the replacements and restored afterwards, so these
    // phrases keep "Video" and do not trip the leftover-video check.
    String[] blacklistSnippets =
    {
        "Video Badges",
        "Tactical Video Manager",
        "Video Wall",
        "Tactical Video Manager Wall",
        "Video Metadata Overlay",
        "VideoManager",
        "{brand.video",
        "Central VideoManager",
    };

    new AssetManUiBundler(new File(outFilePath), replacements, blacklistKeys, blacklistSnippets).bundle();
  }

  private final File outFile;
  private final String[][] replacements;
  /**
   * Trimmed, unique keys built by createBlacklistedKeysList.
   */
  private final Set<String> blacklistedKeys;
  private final String[] blacklistedSnippets;
  /**
   * These verbosity switches for per-entry logging all start off, and nothing in this class turns
   * them on.
   */
  private boolean logIgnores = false;
  private boolean logProcessing = false;
  private boolean logChanged = false;

  /**
   * Reset by process(); blacklistedCount counts skipped keys and processedCount counts entries
   * that went through replacement.
   */
  private int ignoredCount = 0;
  private int blacklistedCount = 0;
  private int processedCount = 0;

  /**
   * Each set starts as the full set of configured snippets, keys or replacement left sides and
   * loses an item when that item is met, so what remains is what no entry used.
   */
  private Set<String> unfoundBlacklistedSnippets = new HashSet<>();
  private Set<String> unfoundBlacklistedKeys = new HashSet<>();
  private Set<String> unfoundReplacements = new HashSet<>();

  public AssetManUiBundler(File outFile, String[][] replacements, String[] blacklistedKeys, String[] blacklistedSnippets)
  {
    // Resolved to an absolute path against the current working directory at construction.
    this.outFile = outFile.getAbsoluteFile();
    this.replacements = replacements;
    this.blacklistedKeys = createBlacklistedKeysList(blacklistedKeys);
    this.blacklistedSnippets = blacklistedSnippets;
  }

  /**
   * Trims each key and rejects blank keys and duplicates with an Error; duplicates are detected
   * after trimming, so " web_a" and "web_a" clash.
   */
  private static Set<String> createBlacklistedKeysList(final String ...KEYS)
  {
    final Set<String> set = new HashSet<>();
    for (final String k : KEYS)
    {
      String key = StringUtil.trimToNull(k);
      if (key == null) throw new Error("Bad key: '" + k + "'");
      if (set.contains(key)) throw new Error("Key already exists: '" + key + "'");
      set.add(key);
    }
    return set;
  }

  private void bundle() throws IOException
  {
    // process() exits the JVM on a bad entry, so in that case saveResults is never reached and no
    // file is written.
    Map<String, String> resources = process();
    saveResults(resources);
  }

  private Map<String, String> process() throws IOException
  {
    ignoredCount = 0;
    blacklistedCount = 0;
    processedCount = 0;

    // Rebuilt from the configuration on every run so that counts from an earlier run do not carry
    // over.
    unfoundBlacklistedSnippets = new HashSet<>(Arrays.asList(blacklistedSnippets));
    unfoundBlacklistedKeys = new HashSet<>(blacklistedKeys);
    unfoundReplacements = Arrays.stream(replacements).map((r) -> r[0]).collect(Collectors.toSet());

    boolean succeeded = false;
    // LinkedHashMap keeps entries in the order the source map yields them.
    Map<String,String> resources = new LinkedHashMap<>();
    var originalStrings = CreateEnVariantLocale.constructOriginalStringMap();

    for(var entry : originalStrings.entrySet())
    {
      try
      {
        // A key already in resources means the source produced it twice; the Error is caught below
        // and ends the run.
        if (resources.containsKey(entry.getKey()))
        {
          throw new Error("Found duplicate key '" + entry.getKey()+"'");
        }

        // null means the key is blacklisted or the value is unchanged, and such keys are not
        // written.
        String newValue = process(entry.getKey(), entry.getValue());
        if (newValue != null)
        {
          if (logChanged) log("adding %s=|%s| as %s=|%s|", entry.getKey(), entry.getValue(), entry.getKey(), newValue);
          resources.put(entry.getKey(), newValue);
        }
      }
      catch(Throwable t)
      {
        // Any Throwable, including the leftover-video Error from process(key, value), is logged
        // with the offending entry, and then the JVM exits with -1.
        log("ERROR: %s: |%s=%s|", t, entry.getKey(), entry.getValue());
        System.exit(-1);
      }
    }

    if (succeeded && !unfoundReplacements.isEmpty())
    {
      succeeded = false;
      log(null, "ERROR some 'replacements' were not found - check they haven't changed:\n%s", unfoundReplacements);
      throw new Error("Some replacements don't exist.");
    }

    if (succeeded && !unfoundBlacklistedKeys.isEmpty())
    {
      succeeded = false;
      log(null, "ERROR some blacklisted keys not found - check they haven't changed name:\n%s", unfoundBlacklistedKeys);
      throw new Error("Some blacklisted keys don't exist.");
    }

    if (succeeded && !unfoundBlacklistedSnippets.isEmpty())
    {
      succeeded = false;
      log(null, "ERROR some blacklisted snippets were not found - check they haven't changed:\n%s", unfoundBlacklistedSnippets);
      throw new Error("Some blacklisted snippets don't exist.");
    }

    if (succeeded)
    {
      log(null, "Complete: ignored=%s, blacklisted=%s, processed=%s. Changed=%s", ignoredCount , blacklistedCount, processedCount, resources.size());
    }

    return resources;
  }

  /**  Process the key and value.
       Returns the modified value (with escaped newlines turned into real ones), or null if the
       key is blacklisted or the value is unchanged, i.e. there should be no entry at all.
   */
  protected String process(String key, String value)
  {
    // Blacklisted keys skip all replacement and still count toward blacklistedCount.
    if (blacklistedKeys.contains(key))
    {
      unfoundBlacklistedKeys.remove(key);
      ++blacklistedCount;
      if (logIgnores) log("Ignore blacklisted key '%s'", key);
      return null;
    }

    if (logProcessing) log("Processing %s=%s", key, value);
    ++processedCount;

    String newValue = value;

    // Protect the strings in black lists snippets by replacing them all with placeholders that should be unique
    for(int i=0;i<blacklistedSnippets.length;++i)
    {
      String snippet = blacklistedSnippets[i];
      if (value.contains(snippet))
      {
        unfoundBlacklistedSnippets.remove(snippet);
        // Each found snippet becomes a token carrying its array index, so index 2 gives
        // "++PRESERVEME-2++". The token holds no "video" text and passes through the replacements
        // untouched.
        newValue = newValue.replace(snippet, "++PRESERVEME-" + i +"++");
      }
    }

    // Do the the replacements
    for(String[] replacement : replacements)
    {
      if (newValue.contains(replacement[0]))
      {
        // Any left side met in any entry is removed from unfoundReplacements.
        unfoundReplacements.remove(replacement[0]);
        newValue = newValue.replace(replacement[0], replacement[1]);
      }
    }

    // The check is case-insensitive: any video text left outside masked snippets throws, which
    // process() turns into a logged exit. For example, "VIDEO" in capitals matches no pair above.
    if (newValue.toLowerCase().indexOf("video") != -1)
    {
      throw new Error("replacements didn't all work");
    }

    // Put back the unique strings from blacklist snippets.
    for(int i=0;i<blacklistedSnippets.length;++i)
    {
      // Restores each snippet by its index. This runs after the check, so the protected text may
      // contain Video.
      newValue = newValue.replace("++PRESERVEME-" + i +"++", blacklistedSnippets[i]);
    }

    // Unchanged values get no entry.
    if (newValue.equals(value)) return null;

    // Literal backslash-n pairs become real newlines only in returned values. The comparison above
    // ran before this step, so escapes alone never make a value count as changed.
    return newValue.replace("\\n", "\n");

  }

  private void saveResults(Map<String, String> results) throws IOException
  {
    log(null, "Writing yaml file to: %s", outFile.getAbsolutePath() );

    // Block style with a 2-space indent writes one key per line instead of inline flow maps.
    DumperOptions options = new DumperOptions();
    options.setIndent(2);
    options.setPrettyFlow(true);
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    Yaml yaml = new Yaml(options);
    try (FileWriter writer = new FileWriter(outFile))
    {
      // All results sit under a single en_GB root key.
      Map<String,Object> output = new HashMap<>();
      output.put("en_GB", results);
      yaml.dump(output, writer);
    }

    log(null,"Write complete.");
  }

  private static void log(String str, Object...args)
  {
    // The format string comes first. Calls that pass null first send the real format first in
    // the varargs.
    String msg = str != null ? StringUtil.f(str, args) : StringUtil.f((String) args[0], Arrays.copyOfRange(args, 1, args.length));

    // Each message line is prefixed with the current time from Date.toString().
    System.out.println(new Date() + "| " + msg);
  }
}
