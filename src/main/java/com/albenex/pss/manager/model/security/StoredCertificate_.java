/*
 * Static JPA metamodel for StoredCertificate. It lets criteria queries refer to its persistent
 * attributes by typed fields rather than by strings. The persistence provider fills the volatile
 * static fields when it starts, so they are null before then. The string constants give the
 * attribute names for code that builds queries or paths from text.
 */
package com.albenex.pss.manager.model.security;

import com.albenex.pss.database.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(StoredCertificate.class)
public abstract class StoredCertificate_ extends HibernateEntity_ {

    public static volatile SingularAttribute<StoredCertificate, Instant> expiryDate;
    public static volatile SingularAttribute<StoredCertificate, StoredPrivateKey> privateKey;
    public static volatile SingularAttribute<StoredCertificate, Boolean> issuing;
    public static volatile SingularAttribute<StoredCertificate, Instant> createdDate;
    public static volatile SingularAttribute<StoredCertificate, Instant> recordCreatedDate;
    public static volatile SingularAttribute<StoredCertificate, byte[]> certificate;
    public static volatile SingularAttribute<StoredCertificate, String> thumbprint;
    public static volatile SingularAttribute<StoredCertificate, Instant> withdrawnDate;
    /**
     * A set attribute, matching the element collection of type mappings rather than a single
     * value.
     */
    public static volatile SetAttribute<StoredCertificate, StoredCertificateTypeMapping> types;
    public static volatile EntityType<StoredCertificate> class_;
    public static volatile SingularAttribute<StoredCertificate, PssUserOrGroup> user;
    public static volatile SingularAttribute<StoredCertificate, StoredCertificate> issuer;

    /**
     * These names must stay equal to the entity's property names derived from its getters, or
     * string-based paths will fail to resolve.
     */
    public static final String EXPIRY_DATE = "expiryDate";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String CREATED_DATE = "createdDate";
    public static final String RECORD_CREATED_DATE = "recordCreatedDate";
    public static final String CERTIFICATE = "certificate";
    public static final String THUMBPRINT = "thumbprint";
    public static final String WITHDRAWN_DATE = "withdrawnDate";
    public static final String TYPE = "types";
    public static final String USER = "user";
    public static final String ISSUER = "issuer";
}
