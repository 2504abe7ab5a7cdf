package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A media profile of a device; its token names it in media and PTZ requests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile")
public class Profile {

    @XmlAttribute(name = "token", required = true)
    protected String token;

    public String getToken() {
        return token;
    }
}
