package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Web API JSON for which mobile apps each device family supports, and how each app may connect
 * and authenticate.
 */
public class MobileAppSupportAdto {

    /** How one app may work with one device family. */
    public static class MobileAppDeviceAppOptionsAdto {
        public List<CompanionAppConnectionMethod> connectionMethods;
        public List<MobileAppAuthMode> authModes;
        public MobileAppAuthMode defaultAuthMode;

        public MobileAppDeviceAppOptionsAdto() {
        }

        /** The options, with the first auth mode as the default. */
        public static MobileAppDeviceAppOptionsAdto of(List<CompanionAppConnectionMethod> connectionMethods, List<MobileAppAuthMode> authModes) {
            MobileAppDeviceAppOptionsAdto options = new MobileAppDeviceAppOptionsAdto();
            options.connectionMethods = new ArrayList<>(connectionMethods);
            options.authModes = new ArrayList<>(authModes);
            options.defaultAuthMode = authModes.isEmpty() ? null : authModes.get(0);
            return options;
        }

        public boolean hasConnectionMethod(CompanionAppConnectionMethod method) {
            return connectionMethods != null && connectionMethods.contains(method);
        }

        public boolean hasAuthMode(MobileAppAuthMode authMode) {
            return authModes != null && authModes.contains(authMode);
        }

        public void setDefaultAuthMode(MobileAppAuthMode defaultAuthMode) {
            this.defaultAuthMode = defaultAuthMode;
        }
    }

    private Map<DeviceProfileFamily, Map<MobileAppType, MobileAppDeviceAppOptionsAdto>> devices;

    public MobileAppSupportAdto() {
    }

    /** The support table; the maps are copied so that apps can be removed from it later. */
    public static MobileAppSupportAdto of(Map<DeviceProfileFamily, Map<MobileAppType, MobileAppDeviceAppOptionsAdto>> devices) {
        MobileAppSupportAdto adto = new MobileAppSupportAdto();
        adto.devices = new EnumMap<>(DeviceProfileFamily.class);
        devices.forEach((family, apps) -> {
            Map<MobileAppType, MobileAppDeviceAppOptionsAdto> copy = new EnumMap<>(MobileAppType.class);
            copy.putAll(apps);
            adto.devices.put(family, copy);
        });
        return adto;
    }

    public Map<DeviceProfileFamily, Map<MobileAppType, MobileAppDeviceAppOptionsAdto>> getDevices() {
        return devices;
    }

    /** The apps the family supports; null when it supports none. */
    public Map<MobileAppType, MobileAppDeviceAppOptionsAdto> get(DeviceProfileFamily family) {
        return devices.get(family);
    }

    /** As {@link #get}, but an empty map when the family supports none. */
    public Map<MobileAppType, MobileAppDeviceAppOptionsAdto> getSafe(DeviceProfileFamily family) {
        Map<MobileAppType, MobileAppDeviceAppOptionsAdto> apps = devices.get(family);
        return apps != null ? apps : Collections.emptyMap();
    }

    /** Takes the app out for every family. */
    public void removeApp(MobileAppType app) {
        devices.values().forEach(apps -> apps.remove(app));
    }
}
