package com.albenex.pss.manager.webserver;

/**
 * The OpenAPI documents the server publishes, one per audience.
 */
public enum OpenApiGroup {
    MAIN("Web API"),
    AGENT("Agent API");

    private final String description;

    OpenApiGroup(String description) {
        this.description = description;
    }

    /** Title of the document. */
    public String getDescription() {
        return description;
    }
}
