/*
 * Wraps a deep copy of mobile app settings made by a Gson round trip, fills its per-app SSL flags
 * from the global flag, and stores a hash computed by the base class. The field is serialised
 * under the JSON name companionAppSettings.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.MobileAppSettings;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MobileAppConfigPolicyMetadata extends AutoHashingConfigurationMetadataElement {

    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    /**
     * The JSON name differs from the field name, so readers of the output see
     * companionAppSettings.
     */
    @SerializedName("companionAppSettings")
    private MobileAppSettings mobileAppSettings;

    protected MobileAppConfigPolicyMetadata() {
    }

    private MobileAppConfigPolicyMetadata(final MobileAppSettings settings) {
        // Avoid unintended mutation to settings given to constructor
        this.mobileAppSettings = GSON.fromJson(GSON.toJson(settings), MobileAppSettings.class);
        prepareBackwardsCompatibility(this.mobileAppSettings); // Set incumbent aliased fields
        this.recomputeHash();
    }

    public static MobileAppConfigPolicyMetadata create(final MobileAppSettings settings) {
        final MobileAppConfigPolicyMetadata mobileAppConfigPolicyMetadata = new MobileAppConfigPolicyMetadata(settings);
        mobileAppConfigPolicyMetadata.recomputeHash();
        return mobileAppConfigPolicyMetadata;
    }

    /**
     * Copies the single useSsl value into both companionAppUseSsl and smartControlUseSsl,
     * overwriting whatever they held; with useSsl true, both become true. It runs on the copy made
     * in the constructor.
     */
    private void prepareBackwardsCompatibility(final MobileAppSettings settings) {
        final boolean globalUseSsl = settings.useSsl;
        settings.companionAppUseSsl = globalUseSsl;
        settings.smartControlUseSsl = globalUseSsl;
    }

    public MobileAppSettings getMobileAppSettings() {
        return mobileAppSettings;
    }

}
