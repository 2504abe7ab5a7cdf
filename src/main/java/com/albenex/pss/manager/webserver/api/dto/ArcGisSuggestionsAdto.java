package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * The reply of the ArcGIS geocoding service's suggest operation, passed through to the web client:
 * the completions of the typed text, each with the magic key that findAddressCandidates takes to
 * resolve it.
 */
public class ArcGisSuggestionsAdto {

    public List<Suggestion> suggestions;

    public static class Suggestion {
        public String text;
        public String magicKey;
        public boolean isCollection;
    }
}
