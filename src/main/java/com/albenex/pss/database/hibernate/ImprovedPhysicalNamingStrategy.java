/*
 * Physical naming strategy that turns the logical camel-case names of entities, properties and
 * constraints into lower-case names with underscores between words, e.g. deviceProfile ->
 * device_profile. Explicitly quoted names are kept as they are.
 */
package com.albenex.pss.database.hibernate;

import java.util.Locale;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

public class ImprovedPhysicalNamingStrategy implements PhysicalNamingStrategy {

	public static final ImprovedPhysicalNamingStrategy INSTANCE = new ImprovedPhysicalNamingStrategy();

	protected ImprovedPhysicalNamingStrategy() {
	}

	/** Inserts "_" before each upper-case letter that starts a new word, then lowers the case. */
	static String addUnderscores(String name) {
		StringBuilder buf = new StringBuilder(name.replace('.', '_'));
		for (int i = 1; i < buf.length() - 1; i++) {
			if (Character.isLowerCase(buf.charAt(i - 1)) && Character.isUpperCase(buf.charAt(i)) && Character.isLowerCase(buf.charAt(i + 1))) {
				buf.insert(i++, '_');
			}
		}
		return buf.toString().toLowerCase(Locale.ROOT);
	}

	private static Identifier apply(Identifier name) {
		if (name == null || name.isQuoted())
			return name;
		return Identifier.toIdentifier(addUnderscores(name.getText()));
	}

	@Override
	public Identifier toPhysicalCatalogName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return name;
	}

	@Override
	public Identifier toPhysicalSchemaName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return name;
	}

	@Override
	public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return apply(name);
	}

	@Override
	public Identifier toPhysicalSequenceName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return apply(name);
	}

	@Override
	public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return apply(name);
	}
}
