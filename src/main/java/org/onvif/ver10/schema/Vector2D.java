/*
 * Holds a pan/tilt pair as the float attributes x and y. Both are primitives and are always
 * marshalled, so one left unset is written as 0.0 rather than omitted.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A value on the two PTZ axes pan and tilt.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vector2D")
public class Vector2D {

    @XmlAttribute(name = "x")
    protected float x;

    @XmlAttribute(name = "y")
    protected float y;

    public void setX(float value) {
        this.x = value;
    }

    public void setY(float value) {
        this.y = value;
    }
}
