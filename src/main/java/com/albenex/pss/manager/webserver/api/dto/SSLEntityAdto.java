/*
 * Holds the name parts of a certificate subject or issuer, compared field by field.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;

import java.util.Objects;

public class SSLEntityAdto {

    public String email;
    public String uid;
    public String commonName;
    public String orgUnit;
    public String org;
    public String locality;
    public String state;
    public String country;

    /**
     * All eight fields take part in equality, each pair compared by ObjectUtil.areEqual. hashCode
     * hashes the same eight fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SSLEntityAdto that = (SSLEntityAdto) o;
        return ObjectUtil.areEqual(email, that.email) &&
                ObjectUtil.areEqual(uid, that.uid) &&
                ObjectUtil.areEqual(commonName, that.commonName) &&
                ObjectUtil.areEqual(orgUnit, that.orgUnit) &&
                ObjectUtil.areEqual(org, that.org) &&
                ObjectUtil.areEqual(locality, that.locality) &&
                ObjectUtil.areEqual(state, that.state) &&
                ObjectUtil.areEqual(country, that.country);
    }

    @Override
    public int hashCode() {
        return Objects.hash(email, uid, commonName, orgUnit, org, locality, state, country);
    }

    /**
     * Fields are printed under short keys (EMAIL, CN, OU, O, L, ST, C). uid is not printed, so two
     * entities that differ only in uid print the same.
     */
    @Override
    public String toString() {
        return "SSLEntityAdto [EMAIL=" + email + ", CN=" + commonName + ", OU=" + orgUnit + ", O=" + org + ", L=" + locality
                + ", ST=" + state + ", C=" + country + "]";
    }
}
