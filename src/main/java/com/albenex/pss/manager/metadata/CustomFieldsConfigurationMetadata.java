package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The custom field definitions replicated to sites, one exported string per field family
 * (incidents with clips, media, playback, share and access reasons), as the custom fields export
 * writes them. The media string is null when media fields are not replicated.
 */
@XmlRootElement
public class CustomFieldsConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    public String incidentStr;
    @XmlElement
    public String mediaStr;
    @XmlElement
    public String playbackReasonStr;
    @XmlElement
    public String shareReasonStr;
    @XmlElement
    public String accessReasonStr;

    protected CustomFieldsConfigurationMetadata() {
    }

    public CustomFieldsConfigurationMetadata(String incidentStr, String mediaStr, String playbackReasonStr,
            String shareReasonStr, String accessReasonStr) {
        this.incidentStr = incidentStr;
        this.mediaStr = mediaStr;
        this.playbackReasonStr = playbackReasonStr;
        this.shareReasonStr = shareReasonStr;
        this.accessReasonStr = accessReasonStr;
        recomputeHash();
    }
}
