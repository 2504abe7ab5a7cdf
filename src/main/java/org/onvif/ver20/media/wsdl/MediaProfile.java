/*
 * Holds a media2 profile as a Name child element plus token and fixed attributes, bound by JAXB
 * through the fields. propOrder lists only name because attributes take no part in element order,
 * and JAXB uses the no-argument constructor when it reads a profile.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A media2 profile: its token, its name and whether it is fixed (cannot be deleted).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaProfile", propOrder = {"name"})
public class MediaProfile {

    @XmlElement(name = "Name", required = true)
    protected String name;

    @XmlAttribute(name = "token", required = true)
    protected String token;

    @XmlAttribute(name = "fixed")
    protected Boolean fixed;

    public MediaProfile() {
    }

    public MediaProfile(String token, String name, boolean fixed) {
        this.token = token;
        this.name = name;
        this.fixed = fixed;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    // Returns the wrapper, which is null when the fixed attribute was absent, so unboxing it in a
    // condition would throw. The three-argument constructor always sets it.
    public Boolean isFixed() {
        return fixed;
    }

    public void setFixed(Boolean value) {
        this.fixed = value;
    }
}
