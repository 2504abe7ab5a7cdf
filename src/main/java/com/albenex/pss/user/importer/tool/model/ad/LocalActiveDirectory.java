/*
 * Read-only holder for a directory connection's domain URL, authentication type, principal and
 * secret, filled by JAXB from XML elements through field access. There are no setters, so the
 * values come from unmarshalling.
 */
package com.albenex.pss.user.importer.tool.model.ad;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class LocalActiveDirectory {

    @XmlElement
    private String domainUrl;
    @XmlElement
    private String authenticationType;
    @XmlElement
    private String principal;
    @XmlElement
    private String secret;

    public String getDomainUrl() {
        return domainUrl;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getSecret() {
        return secret;
    }

}
