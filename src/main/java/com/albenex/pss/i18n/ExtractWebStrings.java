package com.albenex.pss.i18n;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads the web UI's strings from its TypeScript strings file (Strings.ts) for the language
 * tools.
 * <p>
 * Every property whose value is a single string literal ({@code name: 'text'}, with single,
 * double or back quotes) becomes an entry; other lines are ignored. A value may refer to another
 * entry as {@code ${name}}, which {@link WebStringResults#applyTerms()} replaces with that entry's
 * text.
 */
public class ExtractWebStrings {

    public static final String STRINGS_FILE_NAME = "Strings.ts";
    /** The system property that names the strings file, overriding the search. */
    public static final String STRINGS_FILE_PROPERTY = "strings.ts";

    private static final Pattern ENTRY =
        Pattern.compile("^\\s*['\"]?([A-Za-z_$][\\w$]*)['\"]?\\s*:\\s*(['\"`])((?:\\\\.|(?!\\2).)*)\\2\\s*,?\\s*(//.*)?$");
    private static final Pattern TERM = Pattern.compile("\\$\\{\\s*([A-Za-z_$][\\w$.]*)\\s*}");
    private static final int MAX_SEARCH_DEPTH = 8;

    private ExtractWebStrings() {
    }

    /** The strings read from the file, by property name, in file order. */
    public static class WebStringResults {
        public final File file;
        public final LinkedHashMap<String, String> strings = new LinkedHashMap<>();

        public WebStringResults(File file) {
            this.file = file;
        }

        /**
         * Replaces references {@code ${name}} (or {@code ${anything.name}}) to other entries with
         * their text, repeatedly, so terms may refer to terms. Unknown references are left.
         */
        public void applyTerms() {
            for (int round = 0; round < 10; round++) {
                boolean changed = false;
                for (Map.Entry<String, String> e : strings.entrySet()) {
                    String value = e.getValue();
                    Matcher m = TERM.matcher(value);
                    StringBuilder sb = new StringBuilder();
                    boolean any = false;
                    while (m.find()) {
                        String ref = m.group(1);
                        String key = ref.substring(ref.lastIndexOf('.') + 1);
                        String term = key.equals(e.getKey()) ? null : strings.get(key);
                        m.appendReplacement(sb, Matcher.quoteReplacement(term != null ? term : m.group()));
                        any |= term != null;
                    }
                    if (any) {
                        m.appendTail(sb);
                        e.setValue(sb.toString());
                        changed = true;
                    }
                }
                if (!changed) {
                    return;
                }
            }
        }
    }

    /**
     * The strings file: the one named by the system property {@value #STRINGS_FILE_PROPERTY}, or
     * else the first {@value #STRINGS_FILE_NAME} found below the working directory or one of its
     * parents (outside node_modules).
     */
    public static File findStringsTsFile() throws IOException {
        String named = System.getProperty(STRINGS_FILE_PROPERTY);
        if (named != null && !named.isEmpty()) {
            File f = new File(named);
            if (!f.isFile()) {
                throw new IOException("Strings file not found: " + f.getAbsolutePath());
            }
            return f;
        }
        Path dir = new File("").getAbsoluteFile().toPath();
        for (int up = 0; dir != null && up < 3; up++, dir = dir.getParent()) {
            try (Stream<Path> walk = Files.walk(dir, MAX_SEARCH_DEPTH)) {
                Optional<Path> found = walk
                    .filter(p -> !p.toString().contains("node_modules"))
                    .filter(p -> p.getFileName() != null && STRINGS_FILE_NAME.equals(p.getFileName().toString()))
                    .filter(Files::isRegularFile)
                    .findFirst();
                if (found.isPresent()) {
                    return found.get().toFile();
                }
            }
        }
        throw new IOException(STRINGS_FILE_NAME + " not found; name it with -D" + STRINGS_FILE_PROPERTY);
    }

    public static WebStringResults extractStrings(File stringsTs) throws IOException {
        WebStringResults results = new WebStringResults(stringsTs);
        for (String line : Files.readAllLines(stringsTs.toPath(), StandardCharsets.UTF_8)) {
            Matcher m = ENTRY.matcher(line);
            if (m.matches()) {
                results.strings.put(m.group(1), unescape(m.group(3)));
            }
        }
        return results;
    }

    static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(n); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
