package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A category of device capabilities that can be asked for. The constants are written in XML by the names given.
 */
@XmlType(name = "CapabilityCategory")
@XmlEnum
public enum CapabilityCategory {
    @XmlEnumValue("All")
    ALL
}
