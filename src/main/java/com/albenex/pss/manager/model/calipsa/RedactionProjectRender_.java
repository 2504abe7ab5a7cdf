package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.IncidentVideoClip;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for RedactionProjectRender, filled by the provider at startup. Names and
 * types follow RedactionProjectRenderDao and the redaction_project_render join in
 * RedactionProjectDao (redaction_project_id).
 */
@StaticMetamodel(RedactionProjectRender.class)
public abstract class RedactionProjectRender_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<RedactionProjectRender, RedactionProject> redactionProject;
	public static volatile SingularAttribute<RedactionProjectRender, IncidentVideoClip> redactedClip;
	public static volatile SingularAttribute<RedactionProjectRender, String> exportId;
	public static volatile SingularAttribute<RedactionProjectRender, Date> redactedTimestamp;
	public static volatile EntityType<RedactionProjectRender> class_;
}
