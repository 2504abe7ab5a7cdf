package com.albenex.pss.manager.json;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Capabilities an external agent reports for a device, by wire name. Names this build does not
 * know are dropped when the list is read, so newer agents do not break older servers.
 */
public enum DeviceCapability
{
    /** Record after the fact: footage recorded without a recording being started can be retrieved. */
    ratf,
    /** Recording can be started and stopped remotely. */
    rec_ctl,
    /** The device can capture and report its state on request. */
    stateCapture;

    /**
     * Lets callers test capabilities without holding the set.
     */
    public interface Checker
    {
        boolean hasCapability(DeviceCapability cap);
    }

    /**
     * The capabilities named, ignoring unknown and null names. A null collection gives an empty set.
     */
    public static EnumSet<DeviceCapability> toEnumSet(Collection<String> names)
    {
        EnumSet<DeviceCapability> result = EnumSet.noneOf(DeviceCapability.class);
        if (names == null)
            return result;
        for (String name : names)
        {
            if (name == null)
                continue;
            try
            {
                result.add(DeviceCapability.valueOf(name));
            }
            catch (IllegalArgumentException ex)
            {
                // unknown capability: ignored
            }
        }
        return result;
    }

    /**
     * A null set means no capabilities and returns false rather than throwing.
     */
    public static boolean hasCapability(EnumSet<DeviceCapability> capabilities, DeviceCapability capability)
    {
        return capabilities != null && capability != null && capabilities.contains(capability);
    }
}
