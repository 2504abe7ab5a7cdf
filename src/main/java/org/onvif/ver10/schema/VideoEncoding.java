package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A video encoding an ONVIF media profile can use. The constants are written in XML by the names given.
 */
@XmlType(name = "VideoEncoding")
@XmlEnum
public enum VideoEncoding {
    @XmlEnumValue("MPEG4")
    MPEG_4,
    @XmlEnumValue("H264")
    H_264
}
