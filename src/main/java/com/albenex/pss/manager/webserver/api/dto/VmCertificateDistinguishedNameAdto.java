/*
 * Holds the subject fields of a certificate and orders names field by field through one shared
 * comparator. Sorting ignores case and puts a missing field before any present one, while equality
 * and hashing use the three fields exactly as stored.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * Web API JSON for the distinguished name of a certificate; names sort by common name, then
 * organisation, then unit.
 */
public class VmCertificateDistinguishedNameAdto implements Comparable<VmCertificateDistinguishedNameAdto>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A missing (null) field sorts before any present value, and present values compare without
     * regard to case.
     */
    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    /**
     * Compares common name first and falls to org, then unit, only on a tie. Example: ("Alpha",
     * null) against ("alpha", "Org") ties on common name, so the null org puts the first one
     * before the second.
     */
    private static final Comparator<VmCertificateDistinguishedNameAdto> ORDER =
        Comparator.comparing((VmCertificateDistinguishedNameAdto n) -> n.commonName, NULLS_FIRST)
            .thenComparing(n -> n.org, NULLS_FIRST)
            .thenComparing(n -> n.orgUnit, NULLS_FIRST);

    public String commonName;
    public String org;
    public String orgUnit;

    public VmCertificateDistinguishedNameAdto() {
    }

    @Override
    public int compareTo(VmCertificateDistinguishedNameAdto other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VmCertificateDistinguishedNameAdto)) return false;
        VmCertificateDistinguishedNameAdto that = (VmCertificateDistinguishedNameAdto) o;
        // All three fields must match exactly, nulls included, and hashCode uses the same three
        // fields.
        return Objects.equals(commonName, that.commonName) && Objects.equals(org, that.org) && Objects.equals(orgUnit, that.orgUnit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commonName, org, orgUnit);
    }
}
