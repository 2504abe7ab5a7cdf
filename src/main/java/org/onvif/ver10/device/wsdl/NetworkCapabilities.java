/*
 * Carries four optional yes/no network features as XML attributes of one element, bound by JAXB
 * through the fields rather than the setters. Each is a Boolean wrapper, so null leaves the
 * attribute out of the marshalled XML while false is written out as false.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The network capabilities of the device service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkCapabilities")
public class NetworkCapabilities {

    /**
     * The Java field names differ from the attribute names, and the XML always uses the name in
     * the annotation.
     */
    @XmlAttribute(name = "IPFilter")
    protected Boolean ipFilter;

    @XmlAttribute(name = "ZeroConfiguration")
    protected Boolean zeroConfiguration;

    @XmlAttribute(name = "IPVersion6")
    protected Boolean ipVersion6;

    @XmlAttribute(name = "DynDNS")
    protected Boolean dynDNS;

    public void setIPFilter(Boolean value) {
        this.ipFilter = value;
    }

    public void setZeroConfiguration(Boolean value) {
        this.zeroConfiguration = value;
    }

    public void setIPVersion6(Boolean value) {
        this.ipVersion6 = value;
    }

    public void setDynDNS(Boolean value) {
        this.dynDNS = value;
    }
}
