/*
 * Holds the three groups of device service capabilities as child elements named Network, Security
 * and System, each bound by JAXB straight through its field. A group left null is left out of the
 * marshalled XML, and each setter only stores the reference it is given.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the device service: network, security and system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceServiceCapabilities")
public class DeviceServiceCapabilities {

    @XmlElement(name = "Network")
    protected NetworkCapabilities network;

    @XmlElement(name = "Security")
    protected SecurityCapabilities security;

    @XmlElement(name = "System")
    protected SystemCapabilities system;

    public void setNetwork(NetworkCapabilities value) {
        this.network = value;
    }

    public void setSecurity(SecurityCapabilities value) {
        this.security = value;
    }

    public void setSystem(SystemCapabilities value) {
        this.system = value;
    }
}
