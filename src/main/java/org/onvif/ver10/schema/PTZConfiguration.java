package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A PTZ configuration of a device; its default velocity spaces say whether continuous pan/tilt and zoom moves are supported.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZConfiguration")
public class PTZConfiguration {

    @XmlElement(name = "DefaultContinuousPanTiltVelocitySpace")
    protected String defaultContinuousPanTiltVelocitySpace;

    @XmlElement(name = "DefaultContinuousZoomVelocitySpace")
    protected String defaultContinuousZoomVelocitySpace;

    public String getDefaultContinuousPanTiltVelocitySpace() {
        return defaultContinuousPanTiltVelocitySpace;
    }

    public String getDefaultContinuousZoomVelocitySpace() {
        return defaultContinuousZoomVelocitySpace;
    }
}
