/*
 * Persists an X.509 certificate as encoded bytes, together with its validity window, optional
 * private key, owner, issuer and thumbprint. Each certificate also has a set of type mappings. The
 * public constructor derives dates and thumbprint from the certificate itself. The protected
 * constructor and setters serve the persistence layer, which reads mapping annotations from the
 * getters. Types and withdrawal are linked. Removing the last type stamps a withdrawn date, and
 * adding any type clears it.
 */
package com.albenex.pss.manager.model.security;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

/**
 * The database rejects a second row with the same thumbprint, and lookups by issuer use the issuer
 * index.
 */
@Entity
@Table(name = "certificate",
    uniqueConstraints = {
    @UniqueConstraint(columnNames = "thumbprint")}, indexes = {
    @Index(name = "certificate_issuer_idx", columnList = "issuer_id")
    }
)
public class StoredCertificate extends HibernateEntity {

    // Stored in the certificate_type_mapping table. An empty set is what triggers withdrawal in
    // removeType.
    private Set<StoredCertificateTypeMapping>  types;
    private byte[] certificate;
    private StoredPrivateKey privateKey;
    private Instant createdDate;
    private Instant expiryDate;
    private Instant withdrawnDate;
    private PssUserOrGroup user;
    private StoredCertificate issuer;
    private String thumbprint;
    private Instant recordCreatedDate;
    // Marks a certificate as issuing, with its own setter, independent of the type set.
    private boolean issuing;


    /**
     * Constructor for the JPA system.
     */
    protected StoredCertificate() {

    }

    // createdDate is the certificate's notBefore and expiryDate its notAfter. recordCreatedDate is
    // the moment this row was built. The entity starts with exactly one type mapping.
    public StoredCertificate(StoredCertificateType type, PssUserOrGroup user, X509Certificate cert,
        StoredPrivateKey privateKey, StoredCertificate issuer, boolean issuing) throws CertificateEncodingException {
        super();
        types = new HashSet<StoredCertificateTypeMapping>();
        this.user = user;
        this.createdDate = cert.getNotBefore().toInstant();
        this.expiryDate = cert.getNotAfter().toInstant();
        this.certificate = cert.getEncoded();
        this.privateKey = privateKey;
        this.issuer = issuer;
        this.recordCreatedDate = DateUtil.getInstantMs();
        // Must follow the certificate assignment, because the thumbprint is computed from the
        // stored encoded bytes.
        this.thumbprint = CertificateUtil.createThumbprint(certificate);
        this.types.add(new StoredCertificateTypeMapping(type));
        this.issuing = issuing;
    }

    // Eager fetching lets isType, addType and removeType read the set without a later lazy load.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "certificate_type_mapping", joinColumns = @JoinColumn(name = "certificate_id"))
    public Set<StoredCertificateTypeMapping> getTypes() {
        return types;
    }

    /**
     * Return true if this certificate is of this type.
     *
     * @return true if this certificate is associated with this certificate type
     */
    public boolean isType(StoredCertificateType certificateType) {
        // Reads through getTypes so it sees whatever collection the persistence layer installed.
        return getTypes().stream().anyMatch(mapping -> {
            return mapping.getCertificateType() == certificateType;
        });
    }

    protected void setTypes(Set<StoredCertificateTypeMapping> types) {
        this.types = types;
    }

    @NotNull
    public byte[] getCertificate() {
        return certificate;
    }

    protected void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    // With orphanRemoval, replacing or clearing the private key lets the old key row be deleted
    // when changes are flushed.
    @OneToOne(fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "private_key_id")
    public StoredPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(StoredPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @NotNull
    public Instant getCreatedDate() {
        return createdDate;
    }

    protected void setCreatedDate(Instant createdDate) {
        this.createdDate = createdDate;
    }

    @NotNull
    public Instant getExpiryDate() {
        return expiryDate;
    }

    protected void setExpiryDate(Instant expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Instant getWithdrawnDate() {
        return withdrawnDate;
    }

    public void setWithdrawnDate(Instant withdrawnDate) {
        this.withdrawnDate = withdrawnDate;
    }

    // Nullable, so a certificate need not belong to a user or group.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = true)
    public PssUserOrGroup getUser() {
        return user;
    }

    protected void setUser(PssUserOrGroup user) {
        this.user = user;
    }

    // Points at another stored certificate. It may be null, and it is loaded only when accessed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "issuer_id", nullable = true)
    public StoredCertificate getIssuer() {
        return issuer;
    }

    public void setIssuer(StoredCertificate issuer) {
        this.issuer = issuer;
    }

    @NotNull
    @Column(length = 128)
    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    @NotNull
    public Instant getRecordCreatedDate() {
        return recordCreatedDate;
    }

    public void setRecordCreatedDate(Instant recordCreateDate) {
        this.recordCreatedDate = recordCreateDate;
    }

    @NotNull
    public boolean isIssuing() {
        return issuing;
    }

    public void setIssuing(boolean active) {
        this.issuing = active;
    }

    public void addType(StoredCertificateType certificateType) {

        // The isType check prevents a duplicate mapping for the same type.
        if (!isType(certificateType)) {
            types.add(new StoredCertificateTypeMapping(certificateType));
        }

        // Any add reinstates a withdrawn certificate, even when the type was already present.
        if (withdrawnDate != null) {
            setWithdrawnDate(null);
        }
    }

    public void removeType(StoredCertificateType certificateType) {

        // Drops every mapping whose type equals the argument. Removing an absent type changes
        // nothing in the set.
        types.removeIf(mapping -> mapping.getCertificateType().equals(certificateType));

        // With a single type present, removing it empties the set and stamps the current time.
        // Calling again on an empty set re-stamps the time.
        if (types.isEmpty()) {
            setWithdrawnDate(DateUtil.getInstantMs());
        }
    }
}
