package com.albenex.pss.rug.util;

import java.util.regex.Pattern;

/**
 * Compiles the URL patterns a request handler answers to.
 */
public class Patterns {

    private Patterns() {
    }

    public static Pattern[] patterns(String... regexes) {
        Pattern[] result = new Pattern[regexes.length];
        for (int i = 0; i < regexes.length; i++) {
            result[i] = Pattern.compile(regexes[i]);
        }
        return result;
    }
}
