package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A PTZ velocity: pan/tilt and zoom speeds; an axis left out keeps the device default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZSpeed")
public class PTZSpeed {

    @XmlElement(name = "PanTilt")
    protected Vector2D panTilt;

    @XmlElement(name = "Zoom")
    protected Vector1D zoom;

    public void setPanTilt(Vector2D value) {
        this.panTilt = value;
    }

    public void setZoom(Vector1D value) {
        this.zoom = value;
    }
}
