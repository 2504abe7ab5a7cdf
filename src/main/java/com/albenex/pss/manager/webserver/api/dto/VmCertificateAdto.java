/*
 * Flattens a stored certificate into a serializable API object. The caller supplies the subject,
 * issuer, state and chain details. Timestamps, thumbprint and private-key presence come from the
 * certificate itself. Instances sort by subject, and a null subject goes after any non-null one.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

public class VmCertificateAdto implements Comparable<VmCertificateAdto>, Serializable
{
    private static final long serialVersionUID = 693858584625145776L;
    
    public Long id;
    public StoredCertificateType type;
    public VmCertificateDistinguishedNameAdto subject;
    public Long issuerId;
    public VmCertificateDistinguishedNameAdto issuer;
    public boolean selfSigned;
    
    public String thumbprint;
    /**
     * Taken from the record's creation date. validFrom instead comes from the certificate's own
     * created date.
     */
    public Instant creationTime;
    public Instant validFrom;
    public Instant validTo;
    public boolean expired;
    
    public boolean hasPrivateKey;
    public CertActiveState activeState;
    public String allowedActions;
    
    public List<VmCertificateAdto> chain;
    
    public VmCertificateAdto(StoredCertificate cert,
        VmCertificateDistinguishedNameAdto subject,
        Long issuerId,
        VmCertificateDistinguishedNameAdto issuer,
        boolean selfSigned,
        CertActiveState activeState,
        String allowedActions,
        List<VmCertificateAdto> chain,
        StoredCertificateType type)
    {
        this.id = cert.getId();
        this.type = type;
        this.subject = subject;
        this.issuerId = issuerId;
        this.issuer = issuer;
        this.selfSigned = selfSigned;
        
        this.thumbprint = cert.getThumbprint();
        this.creationTime = cert.getRecordCreatedDate();
        this.validFrom = cert.getCreatedDate();
        this.validTo = cert.getExpiryDate();
        // Fixed once, from the current instant at construction. It is true only when validTo is
        // strictly earlier, so an object held past expiry keeps reporting false.
        this.expired = this.validTo.isBefore(DateUtil.getInstantMs());
        
        // Only the presence of a key is recorded here.
        this.hasPrivateKey = cert.getPrivateKey() != null;
        this.activeState = activeState;
        this.allowedActions = allowedActions;
        this.chain = chain;
    }

    @Override
    public int compareTo(VmCertificateAdto other)
    {
        if (other == null)
        {
            return -1;
        }
        
        if (other.subject == null)
        {
            return subject == null ? 0 : -1;
        }
        
        if (this.subject == null)
        {
            return 1;
        }
        
        return this.subject.compareTo(other.subject);
    }
}
