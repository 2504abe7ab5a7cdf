package com.albenex.pss.user.importer.tool.util.azure;

import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the Graph query text of the configuration ("$select=id,displayName&$filter=...") into
 * the query options of a Graph request.
 */
public final class RequestManager {

    private RequestManager() {
    }

    /**
     * One option per "name=value" part; parts without '=' and an empty text give none.
     */
    public static List<Option> buildQueryOptions(String queries) {
        List<Option> options = new ArrayList<>();
        if (queries == null || queries.isBlank()) {
            return options;
        }
        for (String part : queries.trim().split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                options.add(new QueryOption(part.substring(0, equals).trim(), part.substring(equals + 1).trim()));
            }
        }
        return options;
    }
}
