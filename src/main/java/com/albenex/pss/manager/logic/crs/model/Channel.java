package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.util.StringUtil;

/**
 * One recorded leg of a call at the CRS host: its id, where its media is, and whether it is the
 * primary leg.
 */
public class Channel {
    public String channelId;
    public String mediaUri;
    public boolean isPrimary;

    /** True if this leg has media to download. */
    public boolean hasMedia() {
        return !StringUtil.isEmpty(mediaUri);
    }
}
