package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An audio encoding an ONVIF media profile can use. The constants are written in XML by the names given.
 */
@XmlType(name = "AudioEncoding")
@XmlEnum
public enum AudioEncoding {
    @XmlEnumValue("G711")
    G_711,
    @XmlEnumValue("AAC")
    AAC
}
