package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Metadata for the playback reason policy: how long after recording a reason is required to play
 * footage (null: no threshold).
 */
@XmlRootElement
public class PlaybackReasonPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    public Integer playbackReasonRequiredSecsSinceRecorded;

    protected PlaybackReasonPolicyConfigurationMetadata() {
    }

    public PlaybackReasonPolicyConfigurationMetadata(Integer playbackReasonRequiredSecsSinceRecorded) {
        this.playbackReasonRequiredSecsSinceRecorded = playbackReasonRequiredSecsSinceRecorded;
        recomputeHash();
    }
}
