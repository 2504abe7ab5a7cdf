package com.albenex.pss.rug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Maps URL patterns to request handlers; the first handler added whose pattern finds a match in
 * the URL (the servlet path info without its leading slash) serves it.
 */
public class UrlHandlerMap {

    private final List<Entry> entries = new ArrayList<>();

    private record Entry(Pattern pattern, RugRequestHandler handler) {
    }

    public UrlHandlerMap add(RugRequestHandler handler, Pattern... patterns) {
        for (Pattern pattern : patterns) {
            entries.add(new Entry(pattern, handler));
        }
        return this;
    }

    /** The handler for the URL, or null when none matches. */
    public RugRequestHandler findHandler(String url) {
        if (url == null) {
            return null;
        }
        for (Entry e : entries) {
            if (e.pattern().matcher(url).find()) {
                return e.handler();
            }
        }
        return null;
    }
}
