/*
 * Carries eight optional security feature flags as XML attributes of one element, bound by JAXB
 * through the fields. A null flag is left out of the output rather than written as false, so a
 * caller sets only the flags it means to report.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The security capabilities of the device service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityCapabilities")
public class SecurityCapabilities {

    /**
     * Attribute names such as TLS1.1 and X.509Token contain dots, which XML names allow but Java
     * identifiers do not, so each name is spelled out in its annotation and the field is named
     * differently.
     */
    @XmlAttribute(name = "TLS1.1")
    protected Boolean tls11;

    @XmlAttribute(name = "TLS1.2")
    protected Boolean tls12;

    @XmlAttribute(name = "OnboardKeyGeneration")
    protected Boolean onboardKeyGeneration;

    @XmlAttribute(name = "AccessPolicyConfig")
    protected Boolean accessPolicyConfig;

    @XmlAttribute(name = "X.509Token")
    protected Boolean x509Token;

    @XmlAttribute(name = "SAMLToken")
    protected Boolean samlToken;

    @XmlAttribute(name = "KerberosToken")
    protected Boolean kerberosToken;

    @XmlAttribute(name = "RELToken")
    protected Boolean relToken;

    public void setTLS11(Boolean value) {
        this.tls11 = value;
    }

    public void setTLS12(Boolean value) {
        this.tls12 = value;
    }

    public void setOnboardKeyGeneration(Boolean value) {
        this.onboardKeyGeneration = value;
    }

    public void setAccessPolicyConfig(Boolean value) {
        this.accessPolicyConfig = value;
    }

    public void setX509Token(Boolean value) {
        this.x509Token = value;
    }

    public void setSAMLToken(Boolean value) {
        this.samlToken = value;
    }

    public void setKerberosToken(Boolean value) {
        this.kerberosToken = value;
    }

    public void setRELToken(Boolean value) {
        this.relToken = value;
    }
}
