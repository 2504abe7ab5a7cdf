/*
 * One time-windowed rate limit within a bandwidth rule, copied field by field from a
 * VdsRateLimitProfile.Entry or from another instance.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;

import io.swagger.v3.oas.annotations.media.Schema;

public class BandwidthRuleProfileEntryAdto {

    /**
     * One bit per Calendar day constant; e.g. Monday (2) and Wednesday (4) give (1<<2)|(1<<4) =
     * 20.
     */
    @Schema(description = "Rule only applies on these days of the week (bit map of e.g. (1<<Calendar.MONDAY))")
    public int daysOfWeek;

    /**
     * Times are seconds from midnight, so a window from 08:00 to 18:00 is startTime 28800 and
     * endTime 64800.
     */
    @Schema(description = "Rule only applies from this time (seconds since start of day from 0 - 86399)")
    public int startTime;

    @Schema(description = "Rule only applies up to this time (seconds since start of day from 1 - 86400)")
    public int endTime;

    @Schema(description = "Rule only applies to traffic of this priority or higher")
    public int minPriority;

    @Schema(description = "Maximum transfer rate in kbps. Integer.MAX_VALUE => no rate limit")
    public int maxRateKbps;

    public BandwidthRuleProfileEntryAdto() {
    }

    public BandwidthRuleProfileEntryAdto(VdsRateLimitProfile.Entry settings) {
        this.daysOfWeek = settings.daysOfWeek;
        this.startTime = settings.startTime;
        this.endTime = settings.endTime;
        this.minPriority = settings.minPriority;
        // The entity field is named maxRateKpbs; an Integer.MAX_VALUE there carries over as the
        // no-limit value.
        this.maxRateKbps = settings.maxRateKpbs;
    }

    public BandwidthRuleProfileEntryAdto(BandwidthRuleProfileEntryAdto settings) {
        this.daysOfWeek = settings.daysOfWeek;
        this.startTime = settings.startTime;
        this.endTime = settings.endTime;
        this.minPriority = settings.minPriority;
        this.maxRateKbps = settings.maxRateKbps;
    }

    @Override
    public String toString() {
        return "BandwidthRuleProfileEntryAdto{daysOfWeek=" + this.daysOfWeek + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", minPriority=" + this.minPriority + ", maxRateKbps=" + this.maxRateKbps + "}";
    }
}
