package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The media capabilities of a device: the address of its media service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaCapabilities")
public class MediaCapabilities {

    @XmlElement(name = "XAddr")
    protected String xAddr;

    public String getXAddr() {
        return xAddr;
    }
}
