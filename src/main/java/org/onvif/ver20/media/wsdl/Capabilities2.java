/*
 * Groups the media2 service's profile and streaming capabilities as two child elements bound
 * through the fields. The element types resolve to the ver20 classes in this package, not the
 * like-named ver10 ones, and a null group is left out of the marshalled XML.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the media2 service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities2")
public class Capabilities2 {

    @XmlElement(name = "ProfileCapabilities")
    protected ProfileCapabilities profileCapabilities;

    @XmlElement(name = "StreamingCapabilities")
    protected StreamingCapabilities streamingCapabilities;

    public void setProfileCapabilities(ProfileCapabilities value) {
        this.profileCapabilities = value;
    }

    public void setStreamingCapabilities(StreamingCapabilities value) {
        this.streamingCapabilities = value;
    }
}
