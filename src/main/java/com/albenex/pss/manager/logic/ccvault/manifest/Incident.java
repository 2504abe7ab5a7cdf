package com.albenex.pss.manager.logic.ccvault.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The incident an upload manifest files its groups of videos under, with its start and end times.
 */
public class Incident {
    public String id;
    public TimeData startTimeData;
    public TimeData endTimeData;
    public List<Group> groups = new ArrayList<>();

    public Incident() {
    }

    public void addGroup(Group group) {
        groups.add(group);
    }
}
