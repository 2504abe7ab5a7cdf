/*
 * A user's saved video search stored as a JPA entity, with mapping annotations on the getters. It
 * holds a name, a category, a permission group, a list position and the filter itself, which is
 * persisted through VideoFilesSubscriptionAdto's own Hibernate user type. The category and
 * permission-group setters replace null with the defaults, which keeps the @NotNull getters
 * satisfied.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.VideoFilesSubscriptionAdto;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A saved video file search filter of a user.
 */
@Entity
public class VideoFileSavedSearch extends SerializableHibernateEntity {
	public final static String DEFAULT_CATEGORY = "";
	public final static CustomField.FieldPermGroup DEFAULT_PERMISSION_GROUP = CustomField.FieldPermGroup.PUBLIC;

	private static final long serialVersionUID = -1476000696806789494L;

	private String name;
	private String category = DEFAULT_CATEGORY;
	private CustomField.FieldPermGroup permissionGroup = DEFAULT_PERMISSION_GROUP;
	/**
	 * Stored as a primitive while the getter and setter use Integer, so passing null to
	 * setPositionInList throws a NullPointerException on unboxing.
	 */
	private int positionInList;

	private VideoFilesSubscriptionAdto filter;

	/**
	 * Stored as a CLOB, so the name has no VARCHAR length limit.
	 */
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getCategory() {
		return category;
	}

	public void setCategory(final String category) {
		// Null becomes DEFAULT_CATEGORY, so the column never receives a null.
		this.category = category == null ? DEFAULT_CATEGORY : category;
	}

	@NotNull
	public CustomField.FieldPermGroup getPermissionGroup() {
		return permissionGroup;
	}

	public void setPermissionGroup(final CustomField.FieldPermGroup permissionGroup) {
		this.permissionGroup = permissionGroup == null ? DEFAULT_PERMISSION_GROUP : permissionGroup;
	}

	@NotNull
	public Integer getPositionInList() {
		return positionInList;
	}

	public void setPositionInList(final Integer positionInList) {
		this.positionInList = positionInList;
	}

	/**
	 * The whole filter object is written to a single column through the custom user type.
	 */
	@NotNull
	@Type(VideoFilesSubscriptionAdto.VideoFilesSubscriptionAdtoUserType.class)
	public VideoFilesSubscriptionAdto getFilter() {
		return filter;
	}

	public void setFilter(final VideoFilesSubscriptionAdto filter) {
		this.filter = filter;
	}
}
