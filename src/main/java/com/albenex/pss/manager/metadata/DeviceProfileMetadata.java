/*
 * Carries one device profile's fields as public values. The DeviceProfile constructor copies them
 * out of a model object, and updateProfile writes them back into one. On the way back the
 * configuration string is parsed and re-serialised, so a profile always receives a configuration
 * in the form toJsonString produces.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;

import java.util.UUID;

/**
 * Metadata for an individual device profile. (See {@link DeviceProfile}).
 */
public class DeviceProfileMetadata {
    /**
     * The compatibility levels rise by one per entry, from 2 up to 14.
     */
    public static final int REPLICATION_6_4_1_COMPAT_VERSION = 2;
    public static final int REPLICATION_11_1_COMPAT_VERSION = 3;
    public static final int REPLICATION_14_0_0_COMPAT_VERSION = 4;
    public static final int REPLICATION_14_2_0_COMPAT_VERSION = 5;
    public static final int REPLICATION_15_0_0_COMPAT_VERSION = 6;
    public static final int REPLICATION_15_1_11_COMPAT_VERSION = 7;
    public static final int REPLICATION_15_2_COMPAT_VERSION = 8;
    public static final int REPLICATION_16_0_COMPAT_VERSION = 9;
    public static final int REPLICATION_16_2_COMPAT_VERSION = 10;
    public static final int REPLICATION_17_3_COMPAT_VERSION = 11;
    public static final int REPLICATION_24_3_COMPAT_VERSION = 12;
    public static final int REPLICATION_25_2_COMPAT_VERSION = 13;
    public static final int REPLICATION_25_4_COMPAT_VERSION = 14;

    /**
     * This equals the last and highest constant above, 14, and should stay equal to it whenever a
     * new level is added.
     */
    public static final int REPLICATION_COMPAT_VERSION = 14;

    public String name;
    public DeviceProfileFamily family;
    public UUID uuid;
    public int globalVersion;
    public int priority;
    public String configuration;
    public Boolean fipsCompliant;

    protected DeviceProfileMetadata() {
    }

    public DeviceProfileMetadata(DeviceProfile p) {
        name = p.getName();
        family = p.getFamily();
        uuid = p.getUuid();
        globalVersion = p.getGlobalVersion();
        priority = p.getPriority();
        configuration = p.getConfiguration();
        fipsCompliant = p.isFipsCompliant();
    }

    /**
     * Every field is overwritten, including uuid, so the target profile takes on this metadata's
     * identity as well as its settings.
     */
    public void updateProfile(DeviceProfile p) {
        p.setName(name);
        p.setFamily(family);
        p.setUuid(uuid);
        p.setGlobalVersion(globalVersion);
        p.setPriority(priority);
        p.setFipsCompliant(fipsCompliant);
        p.setConfiguration(cleanupConfiguration());
    }

    /**
     * When fromString returns null, the default configuration for this family is used instead. For
     * example, a null configuration with a known family yields that family's default as a JSON
     * string.
     */
    private String cleanupConfiguration() {
        DeviceProfileConfiguration config = DeviceProfileConfiguration.fromString(configuration);
        if (config == null) {
            config = DeviceProfileConfiguration.getDefault(family);
        }
        return config.toJsonString();
    }
}
