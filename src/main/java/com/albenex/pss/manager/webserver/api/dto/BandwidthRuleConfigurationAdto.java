/*
 * Pairs a bandwidth rule with a flag asking for its offloads to be prioritised.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class BandwidthRuleConfigurationAdto {

    public BandwidthRuleAdto bandwidthRule;

    @Schema(description = "Whether offloads on this bandwidth rule should be prioritised.")
    public boolean highPriority;
}
