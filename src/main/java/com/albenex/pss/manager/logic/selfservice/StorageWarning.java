package com.albenex.pss.manager.logic.selfservice;

/**
 * One file space category's usage warning in a self-service e-mail model: the localised category
 * name and its usage level, read by the FreeMarker templates through the getters.
 */
public class StorageWarning {
    private final String category;
    private final String level;

    public StorageWarning(String category, String level) {
        this.category = category;
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public String getLevel() {
        return level;
    }
}
