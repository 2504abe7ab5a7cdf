/*
 * A command-line tool that carries an existing translation forward onto a new set of English
 * strings. It loads the old English map, the old translated map (capturing its locale name), and
 * the new English map, taken either from a third file or from CreateEnVariantLocale. It then walks
 * the new English keys in order and chooses, for each, a value, an optional review note, and
 * whether the key counts as new or changed. createYaml renders maps through UiBundle.mapToYaml and
 * splices the notes in as YAML comments above their keys. Three files are written (full, new keys
 * only, changed keys only), and the process exits with status 0 on success or 1 on any throwable.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.io.LineReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class TranslationUpdater
{
    /**
     * Carries an old translation over to a new set of English strings, writing the full, new-key and
     * changed-key YAML files.
     */
    public static void main(final String[] args)
    {
        try
        {
            // Thrown as an Error so that the catch below prints the usage text and exits with
            // status 1.
            if (args.length < 2 || args.length > 3)
                throw new Error("Usage: TranslationUpdate <old-english-yaml> <old-translated-yaml> [<new-yaml>]");

            // The old English file must be keyed "en" (case-insensitively). The translated file
            // may use any locale name, which is captured into locale and used to name and key the
            // outputs.
            LinkedHashMap<String, String> oldEnglishMap = loadYamlStringMap(new File(args[0]), "en", null);
            MutableObject<String> locale = new MutableObject<String>();
            LinkedHashMap<String, String> oldTranslatedMap = loadYamlStringMap(new File(args[1]), null, locale);
            LinkedHashMap<String, String> newEnglishMap;
            if (args.length == 2)
            {
                newEnglishMap = CreateEnVariantLocale.constructOriginalStringMap();
            }
            else
            {
                newEnglishMap = loadYamlStringMap(new File(args[2]), "en", null);
            }

            // several old keys may share the same message; only the first key is kept
            HashMap<String, String> oldEnMessageToKey = new HashMap<>();
            // Indexing by lower-cased message lets a renamed key, or one whose English changed
            // only in case, still find its old key. For example, old key a = "Save File" is found
            // for new key b = "save file".
            HashMap<String, String> oldLowerEnMessageToKey = new HashMap<>();
            // putIfAbsent keeps the first key in old-file order when several keys share a message.
            for (Map.Entry<String, String> oldEntry : oldEnglishMap.entrySet())
            {
                oldLowerEnMessageToKey.putIfAbsent(oldEntry.getValue().toLowerCase(), oldEntry.getKey());
                oldEnMessageToKey.putIfAbsent(oldEntry.getValue(), oldEntry.getKey());
            }

            LinkedHashMap<String, String> newTranslatedMap = new LinkedHashMap<>();
            HashSet<String> newKeys = new HashSet<>();
            HashSet<String> changedKeys = new HashSet<>();
            HashMap<String, String> comments = new HashMap<>();
            // Walking the new English map in order makes the output follow the new key order.
            for (Map.Entry<String, String> newEntry : newEnglishMap.entrySet())
            {
                String newKey = newEntry.getKey();
                String newEnValue = newEntry.getValue();
                String oldTranslatedValue = oldTranslatedMap.get(newKey);
                String oldEnValue = oldEnglishMap.get(newKey);
                String comment = null;
                
                final String newValue;
                // The fuzzy match runs only when the key appears in neither old file; a key
                // present in old English takes the exact-key branches below.
                if (oldEnValue == null && oldTranslatedValue == null && oldLowerEnMessageToKey.containsKey(newEnValue.toLowerCase()))
                {
                    // Handle case-change and key-change (try fuzzy match based on English, but subject to the usual warnings)
                    String oldKey = oldEnMessageToKey.get(newEnValue); // might find a case-exact match...
                    if (oldKey == null)
                        oldKey = oldLowerEnMessageToKey.get(newEnValue.toLowerCase()); // or try a lower case match
                    oldTranslatedValue = oldTranslatedMap.get(oldKey);
                    oldEnValue = oldEnglishMap.get(oldKey);
                    // This holds because oldKey was taken from oldEnglishMap's own entries; the
                    // check runs only with assertions enabled.
                    assert oldEnValue != null;
                    if (oldTranslatedValue == null)
                    {
                        newValue = newEnValue;
                        // The old key existed only in English, so the English text is used and the
                        // key is listed as new.
                        comment = "Key missing in old translation\n(key changed " + oldKey + "->" + newKey + ")";
                        newKeys.add(newKey);
                    }
                    else if (StringUtil.areEqual(newEnValue, oldEnValue))
                    {
                        // If the old key is still in the new English map, the translation is a
                        // copy; otherwise the key was renamed.
                        if (newEnglishMap.containsKey(oldKey))
                            comment = "New key " + newKey + "\n(copied translation from " + oldKey + ")";
                        else
                            comment = "(key changed " + oldKey + "->" + newKey + ")";
                        newValue = oldTranslatedValue;
                    }
                    else
                    {
                        // The messages match only after lower-casing, so the note also records the
                        // case change.
                        if (newEnglishMap.containsKey(oldKey))
                            comment = "Case changes:\n" + oldEnValue + "\n->\n" + newEnValue + "\nNew key " + newKey + "\n(copied translation from " + oldKey + ")";
                        else
                            comment = "Case changes:\n" + oldEnValue + "\n->\n" + newEnValue + "\n(key changed " + oldKey + "->" + newKey + ")";
                        newValue = oldTranslatedValue;
                    }
                }
                else if (oldEnValue != null)
                {
                    // From here on, the same key exists in the old English file.
                    if (oldTranslatedValue == null)
                    {
                        newValue = newEnValue;
                        comment = "Key missing in old translation " + newKey;
                        newKeys.add(newKey);
                    }
                    else if (StringUtil.areEqual(newEnValue, oldEnValue))
                    {
                        newValue = oldTranslatedValue;
                    }
                    else if (StringUtil.areEqualIgnoringCase(newEnValue, oldEnValue))
                    {
                        // A case-only change keeps the translation, is noted, and does not count
                        // as changed.
                        newValue = oldTranslatedValue;
                        comment = "Case changes:\n" + oldEnValue + "\n->\n" + newEnValue;
                    }
                    else
                    {
                        // A real wording change, such as "Delete" becoming "Delete all", keeps the
                        // old translation but flags it and adds the key to the changed-keys file.
                        comment = "Message changed:\n" + oldEnValue + "\n->\n" + newEnValue;
                        newValue = oldTranslatedValue;
                        changedKeys.add(newKey);
                    }
                }
                else
                {
                    // No match at all: the English text stands in, and the key is listed as new.
                    newValue = newEnValue;
                    comment = "New key " + newKey + "\nEnglish: " + newEnValue;
                    newKeys.add(newKey);
                }

                newTranslatedMap.put(newKey, newValue);

                if (comment != null)
                    comments.put(newKey, comment);
            }
            
            String yaml = createYaml(newTranslatedMap, comments, locale.get());
            // File names include the locale and the current milliseconds, so repeated runs write
            // separate files, for example UiBundle_fr_full_<millis>.yaml.
            File outputFile = new File("c:\\temp\\UiBundle_"+locale.get() + "_full_"+System.currentTimeMillis()+".yaml");
            // The full YAML also goes to stdout, while status lines go to stderr.
            System.out.println(yaml);
            IoUtil.writeUtf8File(outputFile, yaml);
            System.err.println("Wrote full YAML to "+outputFile);

            LinkedHashMap<String, String> newEntryMap = new LinkedHashMap<>(newTranslatedMap);
            // retainAll on the copy's keySet removes the other entries and keeps the new-key
            // order; no comments are passed, so this file is plain.
            newEntryMap.keySet().retainAll(newKeys);
            String newYaml = createYaml(newEntryMap, null, locale.get());
            outputFile = new File("c:\\temp\\UiBundle_"+locale.get() + "_new_"+System.currentTimeMillis()+".yaml");
            IoUtil.writeUtf8File(outputFile, newYaml);
            System.err.println("Wrote new keys to "+outputFile);
            
            LinkedHashMap<String, String> changedEntryMap = new LinkedHashMap<>(newTranslatedMap);
            changedEntryMap.keySet().retainAll(changedKeys);
            // The changed-keys file keeps its notes, so each entry shows the old and new English
            // above the kept translation.
            String changedYaml = createYaml(changedEntryMap, comments, locale.get());
            outputFile = new File("c:\\temp\\UiBundle_"+locale.get() + "_changed_"+System.currentTimeMillis()+".yaml");
            IoUtil.writeUtf8File(outputFile, changedYaml);
            System.err.println("Wrote changed keys to "+outputFile);
            System.exit(0);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }
    
    private static String createYaml(LinkedHashMap<String, String> entries, HashMap<String, String> comments, String locale) throws IOException
    {
        // mapToYaml produces the uncommented text, which is then rescanned line by line.
        String noCommentYaml = UiBundle.mapToYaml(entries, locale);

        // Be lazy and just parse text
        StringBuilder sb = new StringBuilder();
        try (StringReader sr = new StringReader(noCommentYaml))
        {
            LineReader lr = new LineReader(sr);
            String s;
            while ((s = lr.readLine()) != null)
            {
                if (comments != null)
                {
                    // The trimmed text before a line's first colon is looked up as the key; lines
                    // without a colon pass through unchanged.
                    int colon = s.indexOf(':');
                    if (colon != -1)
                    {
                        String key = s.substring(0, colon).trim();
                        String comment = comments.get(key);
                        if (comment != null)
                        {
                            // Each note line becomes a "    # " line above its entry, so "Case
                            // changes:\nSave File\n->\nsave file" yields four comment lines.
                            for (String line : comment.split("\n"))
                            {
                                sb.append("    # ");
                                sb.append(line);
                                sb.append('\n');
                            }
                        }
                    }
                }
                sb.append(s);
                sb.append('\n');
            }
        }
        
        return sb.toString();
    }

    /**
     * Loads a YAML file that must hold a single document, a map with a single String key (the locale name,
     * which must match expectedLocaleName if given) whose value is a map of strings; that map is returned.
     */
    public static LinkedHashMap<String, String> loadYamlStringMap(File f, String expectedLocaleName, MutableObject<String> retLocaleName) throws IOException
    {
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        try (FileInputStream is = new FileInputStream(f))
        {
            
            // SafeConstructor limits loading to standard YAML types such as maps, lists and
            // scalars.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            // loadAll parses lazily, so each hasNext call reads ahead only as far as the next
            // document.
            Iterator<?> documents = yaml.loadAll(is).iterator();
            if (!documents.hasNext())
            {
                throw new IOException("Empty document");
            }
            Object data = documents.next();
            if (documents.hasNext())
            {
                throw new IOException("Multiple documents");
            }
            if (!(data instanceof Map<?, ?>))
            {
                throw new IOException("The file was expected to be a map, but a " + data.getClass().getSimpleName()
                        + " was received.\nEnsure a valid YAML file has been submitted and try again.");
            }
            Map<?, ?> document = (Map<?, ?>) data;
            if (document.size() != 1)
            {
                throw new IOException("Expected document Map to have a single entry, got: " + document.size());
            }
            Map.Entry<?, ?> langEntry = document.entrySet().iterator().next();
            if (!(langEntry.getKey() instanceof String))
            {
                throw new IOException("Expected language key to be a String, got: " + langEntry.getKey().getClass().getSimpleName());
            }
            String localeName = (String) langEntry.getKey();
            // The comparison ignores case, so an expected "en" accepts a key of "EN".
            if (expectedLocaleName != null && !expectedLocaleName.toLowerCase().equals(localeName.toLowerCase()))
            {
                throw new IOException("Expected language key to be " + expectedLocaleName + ", got: " + localeName);
            }
            // The locale name is reported before the value type is checked, so the caller's holder
            // is set even if the check below throws.
            if (retLocaleName != null)
                retLocaleName.setValue(localeName);

            if (!(langEntry.getValue() instanceof Map))
            {
                throw new IOException("Expected language value to be a Map, got: " + langEntry.getValue().getClass().getSimpleName());
            }
            Map<?, ?> strings = (Map<?, ?>) langEntry.getValue();
            for (Map.Entry<?, ?> stringEntry : strings.entrySet())
            {
                // Keys and values are stringified, so a YAML value of true or 12 is stored as
                // "true" or "12"; entries keep the file's order.
                entries.put(stringEntry.getKey().toString(), stringEntry.getValue().toString());
            }
        }
        return entries;
    }
}
