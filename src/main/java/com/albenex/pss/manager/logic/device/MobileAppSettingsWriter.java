/*
 * Builds the companion mobile app settings for a device and derives the per-operator Wi-Fi
 * credentials that the app uses. get runs a chain of eligibility checks on the profile, app type,
 * operator, pairing, capabilities and connection method, and returns null at the first failure.
 * Otherwise it fetches server settings and passes them to applyDeviceProfileToMobileAppSettings,
 * which fills in the profile-driven fields. For Wi-Fi Direct and access point, the SSID and
 * passphrase come from an HMAC, keyed by the estate BLE key, of the hashed lowercase operator
 * name, so the same operator and key always yield the same credentials.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.EffectiveWirelessConfiguration;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppAdvertisementMode;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.util.HmacUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class MobileAppSettingsWriter {
    private static final Log LOG = Log.makeLog();

    private MobileAppSettingsWriter() {
    }

    /* package */ static CompanionAppDeviceInfo get(ConfigApi.ConfigurationProvider configurationProvider,
                                                    WifiProfileCdto wifiProfile,
                                                    List<WifiNetworkWithStaticIpCdto> userSsids,
                                                    String operatorName,
                                                    PssxDeviceProfileConfiguration deviceProfile,
                                                    AssignDevicePairingInfoCdto pairing,
                                                    DeviceCapabilities caps) {
        // Null means no companion app settings for this device, and each of the following checks
        // can produce it.
        if (!deviceProfile.isMobileAppEnabled())
            return null;

        if (!configurationProvider.hasMobileAppType(deviceProfile.mobileAppEnabled))
            return null;

        if (StringUtil.isEmpty(operatorName))
            return null;

        // Pairing info must exist and hold the operator pairing mutex.
        if ((pairing == null) || (!pairing.hasOperatorPairingMutex))
            return null;

        if (caps == null)
            return null;

        // useBluetooth is true only when the profile both supports and selects BLUETOOTH. In every
        // other case the device must have Wi-Fi, even when BLUETOOTH is selected but unsupported
        // by the profile.
        boolean useBluetooth = isConfiguredForConnection(CompanionAppConnectionMethod.BLUETOOTH, deviceProfile);
        if (((useBluetooth) && (!caps.supportBluetoothPairing())) || (!useBluetooth && !caps.hasWifi()))
            return null;

        // Combines the Wi-Fi profile, the user SSIDs and the static IP config. Only the plain WIFI
        // method requires at least one network from it.
        EffectiveWirelessConfiguration effectiveWirelessConfiguration = EffectiveWirelessConfiguration.from(wifiProfile,
                                                                                                            userSsids,
                                                                                                            configurationProvider.staticIpConfig());

        if (isConfiguredForConnection(CompanionAppConnectionMethod.WIFI, deviceProfile) && effectiveWirelessConfiguration.hasNoWifiNetworks())
            return null;

        // Wi-Fi Direct and access point each need their own capability, checked only when that
        // method is both supported and selected.
        if (isConfiguredForConnection(CompanionAppConnectionMethod.WIFI_DIRECT, deviceProfile) && !caps.hasCaLegacyWifiDirect())
            return null;

        if (isConfiguredForConnection(CompanionAppConnectionMethod.WIFI_ACCESS_POINT, deviceProfile) && !caps.hasWifiApMode())
            return null;

        // Server settings depend on the profile's auth mode and the operator. The profile is
        // applied on top, so the fields it sets replace the server values.
        CompanionAppDeviceInfo info = configurationProvider.getCompanionAppServerSettings(deviceProfile.mobileAppAuthMode,
                                                                                          operatorName);
        applyDeviceProfileToMobileAppSettings(info,
                                              deviceProfile,
                                              caps,
                                              configurationProvider.companionAppShowIframesOnly(),
                                              operatorName,
                                              configurationProvider.getEstateBleKey());
        return info;
    }

    /**
     * A method counts only if the profile supports it and has it selected. A selected but
     * unsupported method is treated as not configured.
     */
    private static boolean isConfiguredForConnection(CompanionAppConnectionMethod connectionMethod,
                                                     PssxDeviceProfileConfiguration config) {
        return PssxDeviceProfileConfiguration.supportsConnectionMethod(connectionMethod, config)
               && (config.companionAppConnectionMethod == connectionMethod);
    }

    public static void applyDeviceProfileToMobileAppSettings(CompanionAppDeviceInfo info,
                                                             PssxDeviceProfileConfiguration deviceProfile,
                                                             DeviceCapabilities caps,
                                                             boolean mobileAppShowIframesOnly,
                                                             String operatorName,
                                                             byte[] bleKey) {
        // The server-wide iframes flag is the base. A profile using BLUETOOTH on a device without
        // dual-record low bitrate support forces it true, since |= can only set it. caps is read
        // only when deviceProfile is non-null.
        info.iframesOnly = mobileAppShowIframesOnly;
        if (deviceProfile != null) {
            info.iframesOnly |= !caps.supportDualRecordLowBitrate()
                                && (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH);
            info.enableAgentLocation = deviceProfile.companionAppEnableAgentLocation;
            info.enableAgentLiveStream = deviceProfile.companionAppEnableAgentLiveStream;
            // BLE and connection fields are filled only for enabled settings. Unlike get, this
            // reads the selected method directly, without checking profile support.
            if (info.enabled) {
                boolean hasConnectPeripheralGesture = deviceProfile.hasGestureIntent(GestureIntent.CONNECT_PERIPHERAL);
                // PROXIMITY_SECURITY is used when the profile has a CONNECT_PERIPHERAL gesture or
                // is the V200 family. Every other case gets ALWAYS_ON.
                info.ble.advertisementPolicy.mode = hasConnectPeripheralGesture
                                                    || deviceProfile.family.equals(DeviceProfileFamily.V200)
                                                    ? BleCompanionAppAdvertisementMode.PROXIMITY_SECURITY
                                                    : BleCompanionAppAdvertisementMode.ALWAYS_ON;
                switch (deviceProfile.companionAppConnectionMethod) {
                    case BLUETOOTH -> info.ble.net = "bluetooth";
                    case WIFI_DIRECT -> info.ble.net = "wifi_direct";
                    case WIFI_ACCESS_POINT -> info.ble.net = "wifi_access_point";
                    // WIFI and any other method fall back to "wifi".
                    default -> info.ble.net = "wifi";
                }
                // Only Wi-Fi Direct and access point replace caWifiConfig. For other methods, any
                // value from the server settings is left as is.
                if (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_DIRECT) {
                    info.caWifiConfig = getWifiDirectConfigForUser(operatorName, bleKey);
                } else if (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_ACCESS_POINT) {
                    info.caWifiConfig = getAccessPointConfigForUser(operatorName, bleKey);
                }
            }
        }
    }

    /**
     * Wi-Fi Direct networks use the DIRECT SSID prefix, while access point networks below use
     * VBAP.
     */
    public static CompanionAppWifiConfigHolder getWifiDirectConfigForUser(String operatorName, byte[] bleKey) {
        return getWifiConfigForUser(operatorName, "DIRECT", CompanionAppConnectionMethod.WIFI_DIRECT, bleKey);
    }

    public static CompanionAppWifiConfigHolder getAccessPointConfigForUser(String operatorName, byte[] bleKey) {
        return getWifiConfigForUser(operatorName, "VBAP", CompanionAppConnectionMethod.WIFI_ACCESS_POINT, bleKey);
    }

    public static CompanionAppWifiConfigHolder getWifiConfigForUser(String operatorName,
                                                                    String prefix,
                                                                    CompanionAppConnectionMethod method,
                                                                    byte[] bleKey) {
        // An empty operator name gives null. Any failure in hashing, HMAC or encoding is logged
        // and also gives null.
        if (!StringUtil.isEmpty(operatorName)) {
            // Lowercasing makes the result case-insensitive: Operator1 and OPERATOR1 produce the
            // same SSID and passphrase.
            String operatorNameLower = operatorName.toLowerCase(Locale.ROOT);
            try {
                byte[] uniqueUserId = getOperatorNameHash(operatorNameLower);
                byte[] hmac = HmacUtil.hmac(bleKey, uniqueUserId);
                String encodedHmac = Base64.getEncoder()
                                           .encodeToString(hmac)
                                           .toUpperCase(Locale.ROOT)
                                           .replace("=", "")
                                           .replace('+', 'A')
                                           .replace('/', 'B')
                                           .replace('I', '1')
                                           .replace('O', '0');
                CompanionAppWifiConfigHolder caWifiConfig = new CompanionAppWifiConfigHolder();
                caWifiConfig.enabled = true;
                caWifiConfig.method = method;
                // Example: an encoded value starting ABCDEF123456789XYZ gives SSID DIRECT-ABCDEF
                // and passphrase 123456789XYZ. The encoded HMAC needs at least 18 characters,
                // otherwise substring throws and null is returned.
                caWifiConfig.ssid = String.format("%s-%s", prefix, encodedHmac.substring(0, 6))
                                          .getBytes(StandardCharsets.UTF_8);
                caWifiConfig.passphrase = encodedHmac.substring(6, 18);
                return caWifiConfig;
            } catch (Throwable t) {
                LOG.error("Error encoding wifi direct SSID", t);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the 20-byte SHA-1 digest of the lowercased name's bytes. An empty name or any digest
     * failure is rethrown wrapped in an Error, which getWifiConfigForUser catches as a Throwable.
     */
    public static byte[] getOperatorNameHash(String username) {
        try {
            if (StringUtil.isEmpty(username))
                throw new IllegalArgumentException("Missing username");

            String lowerName = username.toLowerCase(Locale.ROOT);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(lowerName.getBytes());
            return md.digest();
        } catch (Throwable t) {
            throw new Error(t);
        }
    }
}
