/*
 * Describes a basestation site for the report.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

public record BasestationSiteInfo(Long id, boolean local, String displayName) {
    public BasestationSiteInfo(Long id, Boolean local, String displayName) {
        // A null Boolean becomes false.
        this(id, Boolean.TRUE.equals(local), displayName);
    }
}
