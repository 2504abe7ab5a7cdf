/*
 * Carries the criteria for an audit log PDF, built through a fluent builder. Every component is
 * optional: a setter that is never called leaves its component null, and build passes all fields
 * to the record's canonical constructor in declaration order. The lists are stored as the
 * references given, so later changes by the caller show through the record. Nothing checks that
 * values are consistent, such as startDate against startDateTime or the start before the end.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import java.time.Instant;
import java.util.List;

public record AuditLogPdfFilterDto(
    Long startDate,
    Long endDate,
    Integer historyDays,
    List<String> deviceNames,
    String eventTypeStr,
    List<String> usernames,
    String signatureOrUserText,
    String messageLikeText,
    String clientLikeText,
    String serverLikeText,
    String videoFileUrn,
    String location,
    String videoDigest,
    Instant startDateTime,
    Instant endDateTime
) {

    /**
     * The builder's constructor is private, so this is the only way to obtain one.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites its field and returns the same builder, so calls chain in any order
     * and a later call for the same field replaces the earlier value.
     */
    public static final class Builder {
        private Long startDate;
        private Long endDate;
        private Integer historyDays;
        private List<String> deviceNames;
        private String eventTypeStr;
        private List<String> usernames;
        private String signatureOrUserText;
        private String messageLikeText;
        private String clientLikeText;
        private String serverLikeText;
        private String videoFileUrn;
        private String location;
        private String videoDigest;
        private Instant startDateTime;
        private Instant endDateTime;

        private Builder() {
        }

        public Builder startDate(Long startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(Long endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder historyDays(Integer historyDays) {
            this.historyDays = historyDays;
            return this;
        }

        public Builder deviceNames(List<String> deviceNames) {
            this.deviceNames = deviceNames;
            return this;
        }

        public Builder eventTypeStr(String eventTypeStr) {
            this.eventTypeStr = eventTypeStr;
            return this;
        }

        public Builder usernames(List<String> usernames) {
            this.usernames = usernames;
            return this;
        }

        public Builder signatureOrUserText(String signatureOrUserText) {
            this.signatureOrUserText = signatureOrUserText;
            return this;
        }

        public Builder messageLikeText(String messageLikeText) {
            this.messageLikeText = messageLikeText;
            return this;
        }

        public Builder clientLikeText(String clientLikeText) {
            this.clientLikeText = clientLikeText;
            return this;
        }

        public Builder serverLikeText(String serverLikeText) {
            this.serverLikeText = serverLikeText;
            return this;
        }

        public Builder videoFileUrn(String videoFileUrn) {
            this.videoFileUrn = videoFileUrn;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder videoDigest(String videoDigest) {
            this.videoDigest = videoDigest;
            return this;
        }

        public Builder startDateTime(Instant startDateTime) {
            this.startDateTime = startDateTime;
            return this;
        }

        public Builder endDateTime(Instant endDateTime) {
            this.endDateTime = endDateTime;
            return this;
        }

        /**
         * Can be called more than once; each record gets the current field values and shares the
         * same list objects. The arguments are positional, so swapping two of the same type, such
         * as messageLikeText and clientLikeText, would still compile and silently mix the filters;
         * keep this order in step with the record components.
         */
        public AuditLogPdfFilterDto build() {
            return new AuditLogPdfFilterDto(
                startDate,
                endDate,
                historyDays,
                deviceNames,
                eventTypeStr,
                usernames,
                signatureOrUserText,
                messageLikeText,
                clientLikeText,
                serverLikeText,
                videoFileUrn,
                location,
                videoDigest,
                startDateTime,
                endDateTime
            );
        }
    }

}
