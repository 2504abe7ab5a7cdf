/*
 * Holds a certificate's validity dates, its subject and issuer entities, an upload id and a lock
 * flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.ObjectUtil;

import java.util.Date;
import java.util.Objects;

public class SSLDetailAdto {

    public Date validFrom;
    public Date validTo;
    public SSLEntityAdto subject;
    public SSLEntityAdto issuer;
    public String uploadId;
    public boolean isLocked;

    /**
     * Equality and hashCode use only the validity dates, subject and issuer. Two details that
     * differ only in uploadId or isLocked therefore compare equal and count as one element in a
     * hash set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SSLDetailAdto that = (SSLDetailAdto) o;
        return ObjectUtil.areEqual(validFrom, that.validFrom) &&
                ObjectUtil.areEqual(validTo, that.validTo) &&
                ObjectUtil.areEqual(subject, that.subject) &&
                ObjectUtil.areEqual(issuer, that.issuer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validFrom, validTo, subject, issuer);
    }
}
