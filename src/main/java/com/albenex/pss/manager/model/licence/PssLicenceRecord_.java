/*
 * Exposes the persisted attributes of PssLicenceRecord as typed static handles for criteria
 * queries, along with string constants for name-based paths. The JPA provider assigns the
 * SingularAttribute and EntityType fields when the persistence unit starts, so they are null
 * before then, and volatile makes the assigned values visible to every thread. Each constant must
 * equal a property name of the entity, or a query built from it cannot resolve its path.
 */
package com.albenex.pss.manager.model.licence;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(PssLicenceRecord.class)
public abstract class PssLicenceRecord_ extends HibernateEntity_ {

	/**
	 * Boolean properties appear as Boolean wrappers because metamodel type parameters cannot be
	 * primitives.
	 */
	public static volatile SingularAttribute<PssLicenceRecord, Boolean> fromCvm;
	public static volatile SingularAttribute<PssLicenceRecord, Date> invalidDate;
	public static volatile SingularAttribute<PssLicenceRecord, String> customerName;
	public static volatile SingularAttribute<PssLicenceRecord, String> cvmValidationInfo;
	public static volatile SingularAttribute<PssLicenceRecord, Date> expiryDate;
	public static volatile SingularAttribute<PssLicenceRecord, String> licenceEnvelope;
	public static volatile SingularAttribute<PssLicenceRecord, Boolean> expired;
	public static volatile SingularAttribute<PssLicenceRecord, String> licenceId;
	public static volatile SingularAttribute<PssLicenceRecord, Date> deletionDate;
	public static volatile SingularAttribute<PssLicenceRecord, Date> importDate;
	public static volatile SingularAttribute<PssLicenceRecord, String> rowHash;
	public static volatile SingularAttribute<PssLicenceRecord, PssLicenceRecord.LicenceValidityState> validity;
	public static volatile EntityType<PssLicenceRecord> class_;

	public static final String FROM_CVM = "fromCvm";
	public static final String INVALID_DATE = "invalidDate";
	public static final String CUSTOMER_NAME = "customerName";
	public static final String CVM_VALIDATION_INFO = "cvmValidationInfo";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String LICENCE_ENVELOPE = "licenceEnvelope";
	public static final String EXPIRED = "expired";
	public static final String LICENCE_ID = "licenceId";
	public static final String DELETION_DATE = "deletionDate";
	public static final String IMPORT_DATE = "importDate";
	public static final String ROW_HASH = "rowHash";
	public static final String VALIDITY = "validity";
}
