/*
 * A JPA entity for a named value validator: a type, a pattern, and a description that is shown
 * when a value fails. Every column is NOT NULL, and name, pattern and description are CLOBs, so
 * they have no length limit. The string-typed constructor converts the type through
 * CustomFieldValidatorType.fromValue, while update parses it with valueOf against the enum
 * constant name. update is a partial edit: a null argument keeps the current value, and only
 * changed values are written. Because of that, update can never clear a property.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class CustomFieldValidator extends SerializableHibernateEntity {
	private static final long serialVersionUID = -7849354522532114112L;
	private String name;
	private String pattern;
	private String description;
	private CustomFieldValidatorType type;

	/**
	 * JPA uses this constructor when loading rows; application code goes through the public
	 * constructors.
	 */
	@SuppressWarnings("unused")
	protected CustomFieldValidator() {
	}

	public CustomFieldValidator(CustomFieldValidatorType type, String name, String pattern, String description) {
		setType(type);
		setName(name);
		setPattern(pattern);
		setDescription(description);
	}

	public CustomFieldValidator(String type, String name, String pattern, String description) {
		this(CustomFieldValidatorType.fromValue(type), name, pattern, description);
	}

	@Override
	public String toString() {
		return getName();
	}

	@NotNull
	public CustomFieldValidatorType getType() {
		return type;
	}

	/**
	 * The setters are final because the constructor calls them, and a subclass override would
	 * otherwise run on a half-built object.
	 */
	public final void setType(CustomFieldValidatorType type) {
		this.type = type;
	}
	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getPattern() {
		return pattern;
	}

	public final void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	@Transient
	public void update(String type, String name, String pattern, String description) {
		// Null leaves the type unchanged. A non-null type must exactly match an enum constant
		// name, such as "PATTERN", or valueOf throws IllegalArgumentException. The current type
		// must already be set, because its name() is read for the comparison.
		if (type != null && !type.equals(getType().name())) {
			setType(CustomFieldValidatorType.valueOf(type));
		}
		if (name != null && !name.equals(getName())) {
			setName(name);
		}
		if (pattern != null && !pattern.equals(getPattern())) {
			setPattern(pattern);
		}
		if (description != null && !description.equals(getDescription())) {
			setDescription(description);
		}
	}
}
