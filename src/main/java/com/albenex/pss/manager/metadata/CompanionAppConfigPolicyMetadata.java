/*
 * Wraps companion app settings as a configuration metadata element. Building it from settings
 * stores them and then calls the inherited recomputeHash.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.CompanionAppSettings;

public class CompanionAppConfigPolicyMetadata extends AutoHashingConfigurationMetadataElement {

    private CompanionAppSettings companionAppSettings;

    /**
     * The no-argument constructor leaves the settings null and does not call recomputeHash.
     */
    protected CompanionAppConfigPolicyMetadata() {
    }

    public CompanionAppConfigPolicyMetadata(CompanionAppSettings companionAppSettings) {
        this.companionAppSettings = companionAppSettings;
        this.recomputeHash();
    }

    public CompanionAppSettings getCompanionAppSettings() {
        return companionAppSettings;
    }
}
