/*
 * Typed criteria handle on the embeddable's one column, the certificate type.
 */
package com.albenex.pss.manager.model.security;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for StoredCertificateTypeMapping, filled by the provider at startup.
 */
@StaticMetamodel(StoredCertificateTypeMapping.class)
public abstract class StoredCertificateTypeMapping_ {
	/**
	 * Typed as the enum, though the column holds its ordinal; null until the provider starts.
	 */
	public static volatile SingularAttribute<StoredCertificateTypeMapping, StoredCertificateType> certificateType;
	public static volatile EmbeddableType<StoredCertificateTypeMapping> class_;
}

