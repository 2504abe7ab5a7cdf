package com.albenex.pss.i18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates English text between spelling variants (British to American, for instance) with a
 * word list in the VarCon format, plus replacements added by the caller.
 * <p>
 * The word list is read from the file named by the system property {@value #WORD_LIST_PROPERTY},
 * or else from the class path resource {@value #WORD_LIST_RESOURCE} beside this class. Each line
 * lists the spellings of one word separated by {@code /}, each led by the variants it belongs to
 * and a colon, for example {@code A Cv: color / B C: colour}. A variant is a letter (A American,
 * B British, Z British with -ize, C Canadian, D Australian), optionally followed by a marker
 * that the spelling is a lesser variant there; only unmarked spellings are used. Text after
 * {@code |} or {@code #} is a comment.
 * <p>
 * Translation replaces whole words only and keeps the case pattern of the source word (lower
 * case, capitalised, or all capitals).
 */
public class VarConWordMapping {

    public static final String WORD_LIST_PROPERTY = "varcon.file";
    public static final String WORD_LIST_RESOURCE = "varcon.txt";

    /** The spelling variants of English that the word list distinguishes. */
    public enum VarConLanguage {
        US('A'),
        UK('B'),
        UK_IZE('Z'),
        CANADA('C'),
        AUS('D');

        private final char letter;

        VarConLanguage(char letter) {
            this.letter = letter;
        }

        /** The letter naming this variant in the word list. */
        public char getLetter() {
            return letter;
        }
    }

    private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

    private final VarConLanguage from;
    private final VarConLanguage to;
    private final Map<String, String> mapping = new HashMap<>();

    /** Loads the word list and keeps the pairs that differ between the two variants. */
    public VarConWordMapping(VarConLanguage from, VarConLanguage to) throws IOException {
        this.from = from;
        this.to = to;
        if (from != to) {
            try (BufferedReader reader = openWordList()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    addLine(line);
                }
            }
        }
    }

    public VarConLanguage getFrom() {
        return from;
    }

    public VarConLanguage getTo() {
        return to;
    }

    private static BufferedReader openWordList() throws IOException {
        String path = System.getProperty(WORD_LIST_PROPERTY);
        if (path != null && !path.isEmpty()) {
            return Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8);
        }
        InputStream in = VarConWordMapping.class.getResourceAsStream(WORD_LIST_RESOURCE);
        if (in == null) {
            throw new IOException("Word list not found: set -D" + WORD_LIST_PROPERTY + " or supply resource "
                + WORD_LIST_RESOURCE);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    void addLine(String line) {
        int cut = line.indexOf('|');
        if (cut >= 0) {
            line = line.substring(0, cut);
        }
        cut = line.indexOf('#');
        if (cut >= 0) {
            line = line.substring(0, cut);
        }
        if (line.isBlank()) {
            return;
        }
        String fromWord = null;
        String toWord = null;
        for (String part : line.split("/")) {
            int colon = part.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String word = part.substring(colon + 1).trim();
            if (word.isEmpty()) {
                continue;
            }
            for (String tag : part.substring(0, colon).trim().split("\\s+")) {
                if (tag.length() != 1) {
                    continue; // a lesser variant
                }
                char letter = tag.charAt(0);
                if (letter == from.letter && fromWord == null) {
                    fromWord = word;
                }
                if (letter == to.letter && toWord == null) {
                    toWord = word;
                }
            }
        }
        if (fromWord != null && toWord != null && !fromWord.equals(toWord)) {
            mapping.putIfAbsent(fromWord.toLowerCase(), toWord.toLowerCase());
        }
    }

    /** Adds (or overrides) the replacement of one word, matched whole and in any case. */
    public void addReplacement(String fromWord, String toWord) {
        mapping.put(fromWord.toLowerCase(), toWord.toLowerCase());
    }

    public int size() {
        return mapping.size();
    }

    /** The text with every mapped word replaced. */
    public String translate(String text) {
        if (text == null || text.isEmpty() || mapping.isEmpty()) {
            return text;
        }
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int last = 0;
        while (m.find()) {
            String word = m.group();
            String replacement = mapping.get(word.toLowerCase());
            if (replacement != null) {
                out.append(text, last, m.start()).append(matchCase(word, replacement));
                last = m.end();
            }
        }
        if (last == 0) {
            return text;
        }
        out.append(text, last, text.length());
        return out.toString();
    }

    private static String matchCase(String source, String replacement) {
        if (source.length() > 1 && source.equals(source.toUpperCase())) {
            return replacement.toUpperCase();
        }
        if (Character.isUpperCase(source.charAt(0))) {
            return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
        }
        return replacement;
    }
}
