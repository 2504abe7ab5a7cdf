package com.albenex.pss.manager.model;

/**
 * Which server controls an incident: this one (LOCAL), a site it was sent to (SITE), the central
 * server (CENTRE), or none any more (GONE). Stored by ordinal.
 */
public enum IncidentControlState {
    LOCAL,
    SITE,
    CENTRE,
    GONE
}
