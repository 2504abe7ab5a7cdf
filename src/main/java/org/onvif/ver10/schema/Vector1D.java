/*
 * Holds one float as the x attribute. As a primitive it defaults to 0.0 and is always marshalled,
 * so an unset value is sent as zero.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A value on one PTZ axis (zoom).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vector1D")
public class Vector1D {

    @XmlAttribute(name = "x")
    protected float x;

    public void setX(float value) {
        this.x = value;
    }
}
