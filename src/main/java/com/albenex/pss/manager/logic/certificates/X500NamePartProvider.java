package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.util.StringUtil;

import java.net.URI;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * The organisation parts of new certificate names: taken from the issuing CA's name when there is
 * one, otherwise from the server's public web address.
 */
public class X500NamePartProvider {

    private final X500Name issuerName;

    private final String publicUri;

    /**
     * @param issuerName the issuing CA's subject, or null if there is none yet
     * @param publicUri the server's public web address, or null
     */
    public X500NamePartProvider(X500Name issuerName, String publicUri) {
        this.issuerName = issuerName;
        this.publicUri = publicUri;
    }

    /** The issuer's organisation, else the public address's host, else the product name. */
    public String getX500Organisation() {
        String o = issuerName == null ? null : CertificateUtil.getFirstRDNValue(issuerName, BCStyle.O);
        if (!StringUtil.isEmpty(o)) {
            return o;
        }
        String host = getPublicHost();
        return host != null ? host : Brand.getManagerName();
    }

    /** The issuer's organisational unit, else the public address; may be null. */
    public String getX500OrganisationalUnit() {
        String ou = issuerName == null ? null : CertificateUtil.getFirstRDNValue(issuerName, BCStyle.OU);
        if (!StringUtil.isEmpty(ou)) {
            return ou;
        }
        return StringUtil.isEmpty(publicUri) ? null : publicUri;
    }

    private String getPublicHost() {
        if (StringUtil.isEmpty(publicUri)) {
            return null;
        }
        try {
            return URI.create(publicUri).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
