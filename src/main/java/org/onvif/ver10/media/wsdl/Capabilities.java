/*
 * Groups the media service's profile and streaming capabilities as two child elements, bound by
 * JAXB through the fields. The element types are the ver10 media classes of this same package, not
 * the like-named ver20 ones, and a null group is left out of the XML.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the media service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {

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
