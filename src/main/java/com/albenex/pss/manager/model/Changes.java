package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The auditable field changes made by an update, each recorded as "name[before]->[after]".
 */
public class Changes {
    private final List<String> changes = new ArrayList<>();

    public void add(String name, Object before, Object after) {
        changes.add(IncidentChanges.formatChange(name, before, after));
    }

    public void add(String name, boolean before, boolean after) {
        add(name, (Object) before, (Object) after);
    }

    public boolean hasChanged() {
        return !changes.isEmpty();
    }

    /**
     * The changes joined by ", ".
     */
    public String changedString() {
        return StringUtil.join(changes, ", ");
    }

    @Override
    public String toString() {
        return changedString();
    }
}
