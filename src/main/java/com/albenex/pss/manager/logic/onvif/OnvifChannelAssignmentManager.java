package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Settings;

/**
 * What the managed (multi IP or multi domain) ONVIF channel assignment offers to the code that
 * builds the channel blocks from the stored configuration: the modes in use, and the creation of
 * blocks.
 */
public interface OnvifChannelAssignmentManager {

    Settings.RtspChannelAssignmentMode getAssignmentMode();

    Settings.RtspMultiDeviceMode getDeviceMode();

    /** A new block without an address, for a stored address entry. */
    OnvifAssignedChannelBlock getNewOnvifChannelBlock();

    /**
     * A new block with a newly allocated address, added to the managed blocks.
     *
     * @throws Exception when no address can be allocated
     */
    OnvifAssignedChannelBlock createOnvifChannelBlock() throws Exception;

    /** Warns that not every output could be given a channel. */
    void issueNoSpaceWarning();
}
