/*
 * Represents a site bandwidth rule for the API. It is built either from the stored
 * VdsSiteBandwidthRule, optionally with its rate-limit entries and flags, or as a deep copy of
 * another instance.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BandwidthRuleAdto {

    @Schema(description = "Bandwidth rule ID.")
    public Long id;

    @Schema(description = "Bandwidth rule name.")
    public String name;

    @Schema(description = "Bandwidth rule deletion time stamp.")
    public Date deletionTimeStamp;

    @Schema(description = "List of the bandwidth rule entries for rate limiting.")
    public List<BandwidthRuleProfileEntryAdto> ruleProfileEntries;

    @Schema(description = "Whether the bandwidth rule is part of a bandwidth group.")
    public boolean bandwidthGroup;

    @Schema(description = "Whether the dock will only offload one thing at a time.")
    public boolean slow;

    @Schema(description = "Whether the bandwidth rule is currently being scheduled.")
    public boolean scheduling;

    /**
     * Leaves ruleProfileEntries null, unlike the entity constructor, which always creates a list.
     */
    public BandwidthRuleAdto() {

    }

    public BandwidthRuleAdto( VdsSiteBandwidthRule settings, boolean addFullDetails ) {
        this.id = settings.getId();
        this.name = settings.getName();
        this.deletionTimeStamp = settings.getDeletionTimeStamp();
        // Created before the details check, so a summary still carries an empty list rather than
        // null.
        this.ruleProfileEntries = new ArrayList<BandwidthRuleProfileEntryAdto>();

        // Without full details, the entries list stays empty and bandwidthGroup, slow and
        // scheduling keep their false defaults. A summary therefore looks the same as a rule whose
        // flags are all false.
        if( addFullDetails ) {
            VdsRateLimitProfile rateLimitProfile = settings.getRateLimitProfile();
            for (int i = 0; i < rateLimitProfile.entries.length; ++i) {
                // Null slots in the profile's entry array are skipped, so list positions need not
                // match array indices; e.g. entries [A, null, B] give a two-item list.
                if( rateLimitProfile.entries[i] != null ) {
                    this.ruleProfileEntries.add( new BandwidthRuleProfileEntryAdto(rateLimitProfile.entries[i]) );
                }

            }

            this.bandwidthGroup = settings.getBandwidthGroup();

            this.slow = settings.getSlow();
            this.scheduling = settings.isScheduling();
        }
    }

    public BandwidthRuleAdto( BandwidthRuleAdto other ) {
        this.id = other.id;
        this.name = other.name;
        this.deletionTimeStamp = other.deletionTimeStamp;

        this.bandwidthGroup = other.bandwidthGroup;
        this.slow = other.slow;

        this.scheduling = other.scheduling;

        // Each entry is copied, so editing the copy's entries leaves the source untouched; a null
        // list stays null instead of becoming empty.
        if ( other.ruleProfileEntries != null ) {
            List<BandwidthRuleProfileEntryAdto> entries = new ArrayList<BandwidthRuleProfileEntryAdto>();
            for( BandwidthRuleProfileEntryAdto otherEntry : other.ruleProfileEntries ) {
                entries.add( new BandwidthRuleProfileEntryAdto(otherEntry) );
            }
            this.ruleProfileEntries = entries;
        } else {
            this.ruleProfileEntries = null;
        }
    }
}
