package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

/**
 * The category-based deletion restrictions found for an incident (see
 * IncidentDeletionInfoDelegate): for each of the three kinds of restriction, the one with the
 * longest retention and the category value that brought it.
 */
public final class IncidentDeletionInfo {

    private IncidentDeletionInfo() {
    }

    /** A restriction and the category value it was configured for. */
    public record IncidentCategoryRestrictionDetail(IncidentDeleteRestriction restriction, String propertyValue) {
    }

    /** The longest restriction of each kind; null where the incident has none of that kind. */
    public record IncidentCategoryRestrictions(IncidentCategoryRestrictionDetail creationRestriction,
                                               IncidentCategoryRestrictionDetail startMediaRestriction,
                                               IncidentCategoryRestrictionDetail endMediaRestriction) {

        public boolean hasCreationRestriction() {
            return creationRestriction != null;
        }

        public boolean hasStartMediaRestriction() {
            return startMediaRestriction != null;
        }

        public boolean hasEndMediaRestriction() {
            return endMediaRestriction != null;
        }
    }
}
