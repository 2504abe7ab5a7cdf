/*
 * Declares the JPA static metamodel for ImportProfile, giving typed attribute handles and
 * attribute-name constants for criteria queries. The volatile handle fields start null and are
 * filled in by the persistence provider when the persistence unit starts, so they can be used only
 * after that.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.importer.profile.ImportProfileAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
* Metamodel of a named import profile
*/
@StaticMetamodel(ImportProfile.class)
public abstract class ImportProfile_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<ImportProfile, String> authKey;
	public static volatile SingularAttribute<ImportProfile, String> commitFilePathTemplate;
	public static volatile SingularAttribute<ImportProfile, ImportProfileAdto> profile;
	public static volatile SingularAttribute<ImportProfile, String> name;
	public static volatile SingularAttribute<ImportProfile, String> confirmFileTemplate;
	public static volatile SingularAttribute<ImportProfile, String> description;
	public static volatile SingularAttribute<ImportProfile, Boolean> automatic;
	public static volatile SingularAttribute<ImportProfile, String> secret;
	public static volatile EntityType<ImportProfile> class_;
	public static volatile SingularAttribute<ImportProfile, String> confirmFilePathTemplate;

	/**
	 * Each constant must equal the matching ImportProfile property name, since code that looks
	 * attributes up by string depends on it; renaming a property means changing both the handle
	 * field and its constant.
	 */
	public static final String AUTH_KEY = "authKey";
	public static final String COMMIT_FILE_PATH_TEMPLATE = "commitFilePathTemplate";
	public static final String PROFILE = "profile";
	public static final String NAME = "name";
	public static final String CONFIRM_FILE_TEMPLATE = "confirmFileTemplate";
	public static final String DESCRIPTION = "description";
	public static final String AUTOMATIC = "automatic";
	public static final String SECRET = "secret";
	public static final String CONFIRM_FILE_PATH_TEMPLATE = "confirmFilePathTemplate";

}
