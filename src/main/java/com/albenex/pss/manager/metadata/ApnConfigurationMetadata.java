package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The APN list replicated from the central server, with the hash of its content by which a site
 * tells whether it changed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApnConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElementWrapper
    @XmlElement(name = "apn")
    private List<ApnMetadata> apns;

    // For XML deserialization only
    protected ApnConfigurationMetadata() {
    }

    public List<ApnMetadata> getApns() {
        return apns;
    }
}
