/*
 * Typed attribute handles for RedactionProject criteria queries, one per mapped property plus
 * class_ for the entity type. The JPA provider fills these static volatile fields when the
 * persistence unit starts; before that they are null, so code must not read them during class
 * loading. Queries that use these handles instead of string names are checked against the
 * attribute types at compile time.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for RedactionProject, filled by the provider at startup. The attribute
 * names and types follow RedactionProjectDao and its redaction_project SQL (incident_id,
 * incident_original_clip_id, owner_id, last_updated_timestamp, project_id).
 */
@StaticMetamodel(RedactionProject.class)
public abstract class RedactionProject_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<RedactionProject, String> projectName;
	public static volatile SingularAttribute<RedactionProject, Incident> incident;
	public static volatile SingularAttribute<RedactionProject, IncidentVideoClip> originalClip;
	public static volatile SingularAttribute<RedactionProject, IncidentVideoClip> composedClip;
	/**
	 * The renders are a java.util.List on the entity, so joins through this attribute give a
	 * ListJoin to RedactionProjectRender.
	 */
	public static volatile ListAttribute<RedactionProject, RedactionProjectRender> redactedClips;
	public static volatile SingularAttribute<RedactionProject, PssUserOrGroup> owner;
	public static volatile SingularAttribute<RedactionProject, String> projectId;
	public static volatile SingularAttribute<RedactionProject, String> videoId;
	public static volatile SingularAttribute<RedactionProject, String> calipsaWebUrl;
	public static volatile SingularAttribute<RedactionProject, Long> exportJobId;
	public static volatile SingularAttribute<RedactionProject, String> callbackApiKey;
	/**
	 * Holds the enum type, while the column itself stores the ordinal.
	 */
	public static volatile SingularAttribute<RedactionProject, ProjectStatus> projectStatus;
	public static volatile SingularAttribute<RedactionProject, Date> creationTimestamp;
	public static volatile SingularAttribute<RedactionProject, Date> lastUpdatedTimestamp;
	public static volatile SingularAttribute<RedactionProject, Date> lastAccessedTimestamp;
	/**
	 * The entity type, giving access to every attribute by name at run time.
	 */
	public static volatile EntityType<RedactionProject> class_;
}

