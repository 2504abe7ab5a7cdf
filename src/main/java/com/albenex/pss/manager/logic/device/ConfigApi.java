/*
 * Defines ConfigApi, whose only member is the nested ConfigurationProvider interface: read-only
 * accessors over device, profile, operator, networking, timezone and personnel data used when
 * rendering a device's configuration. The interface has no default methods, so every
 * implementation must supply each accessor.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.config.DeviceOperatorCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.PssFirmwareCdto;
import com.albenex.pss.manager.config.PssHardwareCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.TimeZoneCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BeaconAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimezoneDatabaseAdto;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Terse API for reading manager configuration for devices.
 *
 * @see ConfigurationProvider
 */
public class ConfigApi {

    /**
     * Interface exposing the subset of device features
     * available for use in rendering device configuration.
     */
    public interface ConfigurationProvider {
        // General information
        public DeviceCapabilities deviceCaps();
        public DeviceProfileCdto deviceProfile();
        /**
         * Boxed Boolean rather than boolean, so the type admits null and unboxing it without a
         * check would throw NullPointerException on null.
         */
        public Boolean deviceProfileDefault();
        public boolean useHardBurnin();
        public GlobalDeviceProfile globalDeviceProfile();
        public PssHardwareCdto getHardware();
        public PssFirmwareCdto getFirmware();
        public String localBasestationUuid();

        // Mobile app (companion app) config
        public boolean hasMobileAppType(MobileAppType type);
        public boolean companionAppShowIframesOnly();
        /**
         * Settings are looked up per authentication mode and server id.
         */
        public CompanionAppDeviceInfo getCompanionAppServerSettings(MobileAppAuthMode mobileAppAuthMode, String serverId);

        // Partner apps config
        public String getApplicationVersionLabel();

        // Operator config
        public ApiKeyCdto getCurrentDeviceApiKey();
        public boolean isServiceRequired();
        public Instant getUserAffinityStartTime();
        public boolean hasAffinityWithUser(DeviceOperatorCdto operator);
        public String getTimecodeTrackConfig();

        // Full device
        public DeviceCdto getDevice();


        // Metadata
        public JsonObject getConfigMetadata();

        // Networking
        public WifiProfileCdto wifiProfile();
        /**
         * wifiProfile, userNetworks and staticIpConfig have the same types as the three arguments
         * of EffectiveWirelessConfiguration.from.
         */
        public List<WifiNetworkWithStaticIpCdto> userNetworks();
        public StaticIpAddressConfigCdto staticIpConfig();
        /**
         * Boxed like deviceProfileDefault, so a null return must be handled before unboxing.
         */
        public Boolean wifiProfileDefault();
        public boolean useSsidApostropheSubstitution();
        public byte[] getEstateBleKey();
        public TimeZoneCdto getDefaultTimezone();
        /**
         * The timezone database is selected by estate name.
         */
        public SimpleTimezoneDatabaseAdto getTimeZoneDatabase(String estateName);
        public List<ApnAdto> getApns();

        // Partner apps / PAR
        public UUID getParGroupKey();

        // PAR settings
        public boolean showOperatorNameOnLcd();
        public boolean enableTwoWayAudioAutoGainControl();
        public boolean hasRoutineRecording();

        // Personnel management config
        public List<BeaconAdto> getBeacons(List<Long> beaconIds);

    }

}
