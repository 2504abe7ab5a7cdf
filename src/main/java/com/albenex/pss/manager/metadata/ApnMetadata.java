package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The access point settings of one mobile network as replicated from the central server: mobile
 * country code, mobile network code, access point name, user name and password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ApnMetadata {

    @XmlElement
    private String mcc;

    @XmlElement
    private String mnc;

    @XmlElement
    private String apn;

    @XmlElement
    private String user;

    @XmlElement
    private String password;

    // For XML deserialization only
    protected ApnMetadata() {
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getApn() {
        return apn;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
