package com.albenex.pss.manager.model;

import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.SubnetMatcher;

/**
 * The default play quality for clients whose address is in some subnets (one entry of the
 * player.subnetPlayQuality setting).
 */
public class SubnetPlayQuality {

    private final SubnetMatcher subnetMatcher;
    private final PlayQuality quality;

    public SubnetPlayQuality(SubnetMatcher subnetMatcher, PlayQuality quality) {
        this.subnetMatcher = subnetMatcher;
        this.quality = quality;
    }

    /**
     * True when the client address is in this entry's subnets.
     */
    public boolean matches(String address) {
        return subnetMatcher.matches(address);
    }

    public PlayQuality getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return subnetMatcher + "=" + quality;
    }
}
