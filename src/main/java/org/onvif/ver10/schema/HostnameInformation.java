/*
 * Holds the host name a device reports as the Name child element, which JAXB reads into the field.
 * getName returns null if the element was absent.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The host name a device reports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostnameInformation")
public class HostnameInformation {

    @XmlElement(name = "Name")
    protected String name;

    public String getName() {
        return name;
    }
}
