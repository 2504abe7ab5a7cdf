/*
 * A JPA entity that links one theme image slot to a stored attached file. Each ThemeResourceType
 * constant carries a path string: toString returns that string and fromPath maps it back to the
 * constant. The table's unique constraints allow at most one row per resource type and one row per
 * attached file, so each slot holds at most one image and no file row is shared between two slots.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Arrays;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(
	uniqueConstraints = {
		@UniqueConstraint(columnNames = "resourceType"),
		@UniqueConstraint(columnNames = "attached_file_id")
	}
)
public class ThemeResource extends HibernateEntity {
	public enum ThemeResourceType {
		LOGIN_BACKGROUND       ("login_background"),
		LOGIN_LOGO             ("login_logo"),
		NAVBAR_LOGO            ("navbar_logo"),
		EXPORT_OVERLAY         ("export_overlay"),
		FAVICON                ("favicon"),
		PDF_AUDIT_REPORT_LOGO  ("pdf_report_logo");

		private String path;
		private ThemeResourceType(String path) {
			this.path = path;
		}

		@Override
		public String toString() {
			return path;
		}

		/**
		 * Scans every constant in declaration order, compares the given path with each constant's
		 * path through StringUtil.areEqual, and returns null if none match. For example,
		 * "pdf_report_logo" yields PDF_AUDIT_REPORT_LOGO, but the constant's own name
		 * "PDF_AUDIT_REPORT_LOGO" yields null.
		 */
		public static ThemeResourceType fromPath(String path) {
			return Arrays.stream(ThemeResourceType.values())
				.filter(v -> StringUtil.areEqual(path, v.path))
				.findFirst()
				.orElse(null);
		}
	}

	private String name;
	private ThemeResourceType resourceType;
	private AttachedFile imageFile;

	public ThemeResource() {}

	// Leaves name and imageFile unset, and both are required for a valid entity, so set them
	// before persisting.
	public ThemeResource(ThemeResourceType resourceType) {
		this.resourceType = resourceType;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@NotNull
	public ThemeResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ThemeResourceType resourceType) {
		this.resourceType = resourceType;
	}

	// optional=false makes the file link mandatory, and the attached_file_id join column is also
	// unique at table level.
	@OneToOne(optional = false)
	@JoinColumn(name = "attached_file_id")
	public AttachedFile getImageFile() {
		return imageFile;
	}

	public void setImageFile(AttachedFile file) {
		this.imageFile = file;
	}
}
