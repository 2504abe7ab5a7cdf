package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * Places devices or operators into ONVIF channel blocks according to the channel assignment mode.
 */
public interface AssignmentDriver {

    /**
     * Adds a channel for the device or operator (both may be null for an empty channel) to the
     * block; false when the block has no room for it.
     */
    boolean tryToAdd(OnvifAssignedChannelBlock block, Device device, PssUserOrGroup operator);

    /** Registers an output that already has its channel, when the stored configuration is loaded. */
    void initAddOutput(RtspOutput output);
}
