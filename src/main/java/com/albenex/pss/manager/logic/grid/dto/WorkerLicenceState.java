package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.auth.PssOptionalFeature;

import java.util.HashSet;
import java.util.Set;

/**
 * The licence state the core hands to its workers: the features running on the core that workers
 * mirror, and whether object storage capacity is exceeded.
 */
public class WorkerLicenceState {

    public boolean objectStorageBreach;

    public Set<PssOptionalFeature> runningFeatures = new HashSet<>();

    @Override
    public String toString() {
        return "WorkerLicenceState [objectStorageBreach=" + objectStorageBreach + ", runningFeatures=" + runningFeatures + "]";
    }
}
