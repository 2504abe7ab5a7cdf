/*
 * Holds the incident search criteria that clients send. Through the nested user type, Hibernate
 * also stores these criteria as JSON. Nullable wrappers and lists tell an unset criterion apart
 * from a given value, while the primitive flags default to false. Equality and the hash cover
 * every field, and IncidentSavedSearchAdto includes this filter in its own equals and hashCode.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

@Schema(description = "Filter criteria for searching incidents")
public class IncidentFilterAdto implements Serializable, FilterAdto {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Both bounds are epoch milliseconds. Null means that bound was not given.
     */
    @Schema(description = "Start timestamp for filtering incidents (epoch milliseconds)")
    public Long start;

    @Schema(description = "End timestamp for filtering incidents (epoch milliseconds)")
    public Long end;

    @ArraySchema(schema = @Schema(description = "Filter by owner usernames"))
    public List<String> owners;

    @ArraySchema(schema = @Schema(description = "Filter by operator usernames"))
    public List<String> operators;

    @ArraySchema(schema = @Schema(description = "Filter by device names"))
    public List<String> devices;

    @Schema(description = "Free text search term")
    public String text;

    @Schema(description = "When true, restrict results to incidents owned by the current user."
            + " Can be combined with 'shared' and 'supervised' filters.")
    public boolean owned;

    @Schema(description = "When true, restrict results to incidents shared with the current user."
            + " Can be combined with 'owned' and 'supervised' filters.")
    public boolean shared;

    @Schema(description = "When true, restrict results to incidents from supervised users."
            + " Can be combined with 'owned' and 'shared' filters.")
    public boolean supervised;

    /**
     * Null means no limit was supplied; the wrapper type keeps that apart from 0.
     */
    @Schema(description = "Maximum number of results to return")
    public Integer limit;

    /**
     * As Java booleans, includeLive and includeDeleted are independent and each is false unless
     * set.
     */
    @Schema(description = "Include live (non-deleted) incidents")
    public boolean includeLive;

    @Schema(description = "Include deleted incidents")
    public boolean includeDeleted;

    @Schema(description = "Filter to recently edited incidents")
    public boolean recentlyEdited;

    @Schema(description = "Filter to incidents that have been shared")
    public boolean onlySharedIncidents;

    @Schema(description = "Filter to incidents with external share links")
    public boolean onlyExternalLinks;

    @Schema(description = "Filter to incidents with active (non-expired) external share links")
    public boolean onlyActiveExternalLinks;

    @Schema(description = "Advanced filter expression")
    public String advancedFilter;

    /**
     * List.equals compares this field, so two filters match only if the custom values are in the
     * same order and are equal element by element.
     */
    @ArraySchema(schema = @Schema(implementation = CustomFieldValueAdto.class, description = "Custom field filter values"))
    public List<CustomFieldValueAdto> customValues;

    @Schema(description = "Filter by transcript contents")
    public String transcriptTextContains;

    /**
     * Hibernate user type that stores the filter as JSON.
     */
    public static class IncidentFilterAdtoUserType extends JsonUserType<IncidentFilterAdto> {
        /**
         * Passes the concrete class to JsonUserType, which tells it which type stored JSON values
         * map to.
         */
        public IncidentFilterAdtoUserType() {
            super(IncidentFilterAdto.class);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof pattern lets a subclass instance equal a plain IncidentFilterAdto.
        // Primitive flags are compared with ==. Object fields use Objects.equals, so two null
        // fields count as equal.
        if (o instanceof IncidentFilterAdto that) {
            return owned == that.owned &&
                    shared == that.shared &&
                    supervised == that.supervised &&
                    includeLive == that.includeLive &&
                    includeDeleted == that.includeDeleted &&
                    recentlyEdited == that.recentlyEdited &&
                    onlySharedIncidents == that.onlySharedIncidents &&
                    onlyExternalLinks == that.onlyExternalLinks &&
                    onlyActiveExternalLinks == that.onlyActiveExternalLinks &&
                    Objects.equals(start, that.start) &&
                    Objects.equals(end, that.end) &&
                    Objects.equals(owners, that.owners) &&
                    Objects.equals(operators, that.operators) &&
                    Objects.equals(devices, that.devices) &&
                    Objects.equals(text, that.text) &&
                    Objects.equals(limit, that.limit) &&
                    Objects.equals(advancedFilter, that.advancedFilter) &&
                    Objects.equals(customValues, that.customValues) &&
                    Objects.equals(transcriptTextContains, that.transcriptTextContains);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same nineteen fields that equals compares. A field added to one of them must
        // be added to the other, or equal filters could hash differently.
        return Objects.hash(
                start,
                end,
                owners,
                operators,
                devices,
                text,
                owned,
                shared,
                supervised,
                limit,
                includeLive,
                includeDeleted,
                recentlyEdited,
                onlySharedIncidents,
                onlyExternalLinks,
                onlyActiveExternalLinks,
                advancedFilter,
                customValues,
                transcriptTextContains
        );
    }
}
