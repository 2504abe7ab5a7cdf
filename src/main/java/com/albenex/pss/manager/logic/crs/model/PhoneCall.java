package com.albenex.pss.manager.logic.crs.model;

import java.util.List;

/**
 * A recorded phone call, with its call legs (channels).
 */
public class PhoneCall extends Call {
    public List<Channel> channels;

    /** True if the call or any of its legs has media to download. */
    @Override
    public boolean hasMedia() {
        return super.hasMedia() || (channels != null && channels.stream().anyMatch(Channel::hasMedia));
    }

    /**
     * Takes over the leg's id, media and primary flag, so that this call describes that one leg;
     * returns this call.
     */
    public PhoneCall copyFrom(Channel channel) {
        this.channelId = channel.channelId;
        this.mediaUri = channel.mediaUri;
        this.isPrimary = channel.isPrimary;
        return this;
    }
}
