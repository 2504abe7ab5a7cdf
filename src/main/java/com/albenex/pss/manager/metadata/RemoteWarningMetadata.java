package com.albenex.pss.manager.metadata;

/**
 * Replicated metadata of a warning raised on a remote site: its title and description.
 */
public class RemoteWarningMetadata {

    private String title;
    private String description;

    protected RemoteWarningMetadata() {
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
