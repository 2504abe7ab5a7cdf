package com.albenex.pss.manager.clientserver;

import java.io.Serializable;

/**
 * An event the service queues for a connected client; a newer event may replace a queued one and
 * events of a type may be held back to a minimum spacing.
 */
public interface ServiceEvent extends Serializable {

    /**
     * A name for the kind of event, used to group events for spacing.
     */
    String getType();

    /**
     * True when this event makes the queued existingEvent redundant, so it can take its place.
     */
    boolean canReplace(ServiceEvent existingEvent);

    /**
     * The least time between two deliveries of events of this type; 0 for no limit.
     */
    int minimumSpacingMillis();
}
