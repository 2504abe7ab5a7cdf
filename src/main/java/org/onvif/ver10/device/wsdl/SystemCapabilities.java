/*
 * Carries six optional system feature flags for discovery, backup, logging and firmware upgrade as
 * XML attributes of one element, bound by JAXB through the fields rather than the setters. Each
 * setter only stores its Boolean, and a null value drops the attribute from the marshalled XML.
 * The class has setters and no getters, so Java code fills it in rather than reads it.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The system capabilities of the device service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemCapabilities")
public class SystemCapabilities {

    @XmlAttribute(name = "DiscoveryResolve")
    protected Boolean discoveryResolve;

    @XmlAttribute(name = "DiscoveryBye")
    protected Boolean discoveryBye;

    @XmlAttribute(name = "RemoteDiscovery")
    protected Boolean remoteDiscovery;

    @XmlAttribute(name = "SystemBackup")
    protected Boolean systemBackup;

    @XmlAttribute(name = "SystemLogging")
    protected Boolean systemLogging;

    @XmlAttribute(name = "FirmwareUpgrade")
    protected Boolean firmwareUpgrade;

    public void setDiscoveryResolve(Boolean value) {
        this.discoveryResolve = value;
    }

    public void setDiscoveryBye(Boolean value) {
        this.discoveryBye = value;
    }

    public void setRemoteDiscovery(Boolean value) {
        this.remoteDiscovery = value;
    }

    public void setSystemBackup(Boolean value) {
        this.systemBackup = value;
    }

    public void setSystemLogging(Boolean value) {
        this.systemLogging = value;
    }

    public void setFirmwareUpgrade(Boolean value) {
        this.firmwareUpgrade = value;
    }
}
