/*
 * Holds the outcome of deciding whether a schema upgrade is needed, in public mutable fields.
 * forUpgradeSchema fills every field and sets upgradeRequired to true. none() leaves all fields at
 * their defaults, so upgradeRequired is false and every reference is null.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.Upgrader;

public class UpgradeRequirements {

	public boolean upgradeRequired;

	public String currentFingerprint;

	public String previousApplicationVersion;

	public Schema currentSchema;

	public String newFingerprint;

	public Schema newSchema;

	public Upgrader upgrader;

	/**
	 * Private so that instances come only from the two factories.
	 */
	private UpgradeRequirements() {}

	/**
	 * The parameters put new values before current ones, the reverse of the field order, so
	 * positional callers must match this list.
	 */
	public static UpgradeRequirements forUpgradeSchema(
			String newFingerprint,
			String currentFingerprint,
			Schema newSchema,
			Schema currentSchema,
			Upgrader upgrader,
			String previousApplicationVersion) {
		final UpgradeRequirements requirements = new UpgradeRequirements();
		requirements.upgradeRequired = true;
		requirements.newFingerprint = newFingerprint;
		requirements.newSchema = newSchema;
		requirements.currentFingerprint = currentFingerprint;
		requirements.currentSchema = currentSchema;
		requirements.upgrader = upgrader;
		requirements.previousApplicationVersion = previousApplicationVersion;
		return requirements;
	}

	public static UpgradeRequirements none() {
		return new UpgradeRequirements();
	}

}
