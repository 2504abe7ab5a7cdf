/*
 * Holds a dock controller's two mode-switch timeouts and an offload defaults identifier as a
 * serializable value object, stored as JSON through the nested user type. Instances come from
 * getDefault or are copied from an API transfer object, and they compare by value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSettingsAdto;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.Objects;

public class DockControllerSettings implements Serializable {
    private static final long serialVersionUID = 1895262004155375710L;

    /**
     * These are the bounds for the two timeouts. Nothing in this class applies them, and the
     * defaults of 2 fall inside both ranges of 1 to 10.
     */
    public static final int MIN_SWITCH_TO_BAS_MODE_TIMEOUT = 1;
    public static final int MAX_SWITCH_TO_BAS_MODE_TIMEOUT = 10;
    public static final int MIN_SWITCH_TO_VM_MODE_TIMEOUT  = 1;
    public static final int MAX_SWITCH_TO_VM_MODE_TIMEOUT  = 10;

    public int     switchToBasModeTimeout;
    public int     switchToVmModeTimeout;
    public String offloadDefaultsIdentifier;

    public static DockControllerSettings getDefault() {
        final DockControllerSettings defaultSettings = new DockControllerSettings();

        defaultSettings.switchToBasModeTimeout   = 2;
        defaultSettings.switchToVmModeTimeout    = 2;
        defaultSettings.offloadDefaultsIdentifier = null;

        return defaultSettings;
    }

    public static DockControllerSettings fromAdto(final DockControllerSettingsAdto adto) {
        final DockControllerSettings settings = new DockControllerSettings();

        // Fields are copied as given, with no range check, and a null adto throws
        // NullPointerException at the first read.
        settings.switchToBasModeTimeout    = adto.switchToBasModeTimeout;
        settings.switchToVmModeTimeout     = adto.switchToVmModeTimeout;
        settings.offloadDefaultsIdentifier = adto.offloadDefaultsIdentifier;

        return settings;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final DockControllerSettings that = (DockControllerSettings) o;
        return switchToBasModeTimeout == that.switchToBasModeTimeout && switchToVmModeTimeout == that.switchToVmModeTimeout && ObjectUtil.areEqual(offloadDefaultsIdentifier,
                                                                                                                                         that.offloadDefaultsIdentifier);
    }

    @Override
    public int hashCode() {
        // Leaving offloadDefaultsIdentifier out of the hash still agrees with equals. Two equal
        // settings share both timeouts, so they hash alike. Settings that differ only in the
        // identifier get the same hash.
        return Objects.hash(switchToBasModeTimeout, switchToVmModeTimeout);
    }

    public static class DockControllerSettingsUserType extends JsonUserType<DockControllerSettings> {
        /**
         * Passes the settings class to JsonUserType so that the stored JSON maps back to this
         * type.
         */
        public DockControllerSettingsUserType() { super(DockControllerSettings.class); }
    }
}
