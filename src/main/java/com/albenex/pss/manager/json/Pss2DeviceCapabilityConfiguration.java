package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Whether one configurable capability of a PSS2 device is turned on, as the device reports its
 * capability configuration and as the server sets it ("capsConfigure").
 */
public class Pss2DeviceCapabilityConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The capability settings the server always applies. The tree does not show any capability the
     * server fixes, so there are none; a merge against them changes nothing.
     */
    public static final Pss2DeviceCapabilityConfiguration[] FIXED_DEFAULTS = new Pss2DeviceCapabilityConfiguration[0];

    private Pss2DeviceCapability capability;
    private boolean enabled;

    protected Pss2DeviceCapabilityConfiguration() {
    }

    public Pss2DeviceCapabilityConfiguration(Pss2DeviceCapability capability, boolean enabled) {
        this.capability = capability;
        this.enabled = enabled;
    }

    public Pss2DeviceCapability getCapability() {
        return capability;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The current configuration with the wanted settings applied to the capabilities it reports
     * (capabilities the device does not report are left out), or null when nothing would change.
     */
    public static Pss2DeviceCapabilityConfiguration[] merge(Pss2DeviceCapabilityConfiguration[] current,
            Pss2DeviceCapabilityConfiguration[] wanted) {
        boolean changed = false;
        List<Pss2DeviceCapabilityConfiguration> result = new ArrayList<>(current.length);
        for (Pss2DeviceCapabilityConfiguration c : current) {
            Pss2DeviceCapabilityConfiguration merged = c;
            for (Pss2DeviceCapabilityConfiguration w : wanted) {
                if (w.capability == c.capability && w.enabled != c.enabled) {
                    merged = new Pss2DeviceCapabilityConfiguration(c.capability, w.enabled);
                    changed = true;
                }
            }
            result.add(merged);
        }
        return changed ? result.toArray(new Pss2DeviceCapabilityConfiguration[0]) : null;
    }

    @Override
    public String toString() {
        return capability + "=" + enabled;
    }
}
