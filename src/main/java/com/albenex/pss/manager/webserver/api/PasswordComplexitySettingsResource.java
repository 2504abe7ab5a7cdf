package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexitySetAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.google.gson.Gson;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * Reads and updates the primary and alternate password complexity settings.
 * See {@link PasswordComplexitySetAdto} for details.
 * Updated if user has permissions.
 */
@PssPermissionRequired(PssPermission.PASSWORD_COMPLEXITY_VIEW)
public class PasswordComplexitySettingsResource extends PssSubResource {
	public PasswordComplexitySettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	/**
	 * Gets the password complexity values.  Adto creates set of items from
	 * object.  Requires permission {@link PssPermission#PASSWORD_COMPLEXITY_VIEW}.
	 * @return - adto for the password complexity settings
	 */
	@GET
	public PasswordComplexityAdto getPasswordComplexity() {
		// The context is held open while both settings are read, and is closed by
		// try-with-resources.
		try (PssHibernateThreadContext readOnlyContext = getLogic().getReadOnlyContext()) {
			PasswordComplexity primarySettings = getLogic().passwordComplexityLogic().readComplexityFromDb(false);
			PasswordComplexity alternateSettings = getLogic().passwordComplexityLogic().readComplexityFromDb(true);
			return new PasswordComplexityAdto(primarySettings, alternateSettings);
		}
	}

	/**
	 * Updates the password complexity values.  Permission = {@link PssPermission#PASSWORD_COMPLEXITY_EDIT}.
	 * @param adto - password complexity settings Adto
	 * @return - adto for the password complexity settings, or a 400 if the settings data
	 * is missing or invalid.
	 */
	@PUT
	@PssPermissionRequired(PssPermission.PASSWORD_COMPLEXITY_EDIT)
	public PasswordComplexityAdto updatePasswordComplexity(PasswordComplexityAdto adto) {
		if (adto == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings data not sent").build());
		}

		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			PasswordComplexity primarySettings = getLogic().passwordComplexityLogic().readComplexityFromDb(false);
			PasswordComplexity alternateSettings = getLogic().passwordComplexityLogic().readComplexityFromDb(true);
			Gson gson = MetadataGsonBuilder.createAuditGson();
			// Deep copies are made through an audit JSON round trip before the live objects
			// change, so auditDifference can compare old against new values.
			PasswordComplexity primaryClone = gson.fromJson(gson.toJson(primarySettings), PasswordComplexity.class);
			PasswordComplexity altClone = gson.fromJson(gson.toJson(alternateSettings), PasswordComplexity.class);
			// Primary is done first, so a stale or invalid primary fails before alternate is
			// touched. Either failure throws before commit, so nothing is saved.
			updateFromAdto(primarySettings, adto.primaryPasswordComplexity, false);
			updateFromAdto(alternateSettings, adto.alternatePasswordComplexity, true);
			getLogic().auditLogic().auditDifference(primaryClone, primarySettings, getAuditSession(), AuditEntry.EventType.PASSWORD_COMPLEXITY_SETTINGS_UPDATED, UiBundle.Key.PasswordComplexityPrimary);
			getLogic().auditLogic().auditDifference(altClone, alternateSettings, getAuditSession(), AuditEntry.EventType.PASSWORD_COMPLEXITY_SETTINGS_UPDATED, UiBundle.Key.PasswordComplexityAlternate);
			getLogic().passwordComplexityLogic().updatePasswordComplexity(primarySettings, alternateSettings);
			// The commit comes after the audit entries are written, so the audit is part of the
			// same transaction.
			ctxt.commit();
			return new PasswordComplexityAdto(primarySettings, alternateSettings);
		}

	}

	/**
	 * Validates the settings and copies them into the password complexity object.
	 * Throws a 400 if the settings are invalid, or an optimistic lock error if
	 * the version does not match.
	 * @param complexity - password complexity object being updated
	 * @param adto - password complexity settings Adto
	 * @param isAlternate - true if this is settings for the alternate password complexity
	 */
	private void updateFromAdto(PasswordComplexity complexity, PasswordComplexitySetAdto adto, boolean isAlternate) {
		if (adto == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings data not sent").build());
		}
		// The version sent with the settings must match the stored version; otherwise another edit
		// happened since they were read.
		if (complexity.getVersion() != adto.version) {
			throw new PssWebApplicationException(ErrorAdto.Code.OPTIMISTIC_LOCK_VIOLATION, "errorSettingsStale");
		}
		String validationFailure = validatePasswordComplexity(adto, isAlternate);
		if (validationFailure != null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(validationFailure).build());
		}
		if (isAlternate) {
			// Only alternate settings can be switched on or off. Primary keeps its stored enabled
			// flag, and validation rejects a disabled primary.
			complexity.setEnabled(adto.enabled);
		}
		// When alternate is disabled, its other values are kept as they were and not overwritten.
		if (complexity.isEnabled()) {
			complexity.setMinLen(adto.minLen);
			complexity.setConsiderLowers(adto.requireLowers);
			complexity.setConsiderUppers(adto.requireUppers);
			complexity.setConsiderDigits(adto.requireDigits);
			complexity.setConsiderSpecials(adto.requireSpecials);
			complexity.setNotUsername(adto.isNotUsername);
			complexity.setMaxRepeatedChars(adto.maxRepeatedChars);
			complexity.setCheckPreviousPasswords(adto.checkPreviousPasswords);
			complexity.setMinPasswordChangeInterval(adto.minPasswordChangeInterval);
			complexity.setMaxPasswordChangeInterval(adto.maxPasswordChangeInterval);
			complexity.setMaxSequentialFailedLogins(adto.maxSequentialFailedLogins);
			// For example, an incoming 0 is stored as 1.
			complexity.setLoginAutolockTimeout(Math.max(adto.loginAutolockTimeout, 1));		// Validation requires this not to be set to zero or less, but lock timeout will be 0 if lock disabled
			complexity.setTemporaryPasswordLife(adto.temporaryPasswordLife);
			complexity.setDisableAdminPasswordExpiry(adto.disableAdminPasswordExpiry);
		}
	}

	private String validatePasswordComplexity(PasswordComplexitySetAdto adto, boolean isAlternate) {
		// Validate
		if (!adto.enabled && !isAlternate) {
			return "Primary password complexity cannot be disabled";
		}

		if (adto.enabled) {
			if (adto.minLen < 0) {
				return "minLen must not be less than zero";
			}
			if (adto.minPasswordChangeInterval < 0) {
				return "minPasswordChangeInterval must not be less than zero";
			}
			// 0 means unlimited; 1 or a negative value is rejected.
			if (adto.maxRepeatedChars < 2 && adto.maxRepeatedChars != 0) {
				return "maxRepeatedChars must not be less than 2";
			}
			// 0 turns the check off; otherwise the value must be from 1 to 10, so 11 is rejected.
			if ((adto.checkPreviousPasswords < 1 || adto.checkPreviousPasswords > 10) && adto.checkPreviousPasswords != 0) {
				return "checkPreviousPasswords must not be outside the range 1-10";
			}
			if (adto.maxPasswordChangeInterval < 1 && adto.maxPasswordChangeInterval != 0) {
				return "maxPasswordChangeInterval must not be less than 1";
			}
			// For example, min 5 with max 5 fails. Max 0 skips this check.
			if (adto.maxPasswordChangeInterval <= adto.minPasswordChangeInterval && adto.maxPasswordChangeInterval != 0) {
				return "maxPasswordChangeInterval must not be less than or equal to minPasswordChangeInterval";
			}
			if (adto.maxSequentialFailedLogins < 0 && adto.maxSequentialFailedLogins != 0) {
				return "maxSequentialFailedLogins must not be less than zero";
			}
			// A timeout is required only when lockout is on, meaning the failure count is above
			// zero.
			if (adto.maxSequentialFailedLogins > 0 && adto.loginAutolockTimeout <= 0) {
				return "loginAutolockTimeout must be greater than zero";
			}
			if (adto.temporaryPasswordLife < 0 && adto.temporaryPasswordLife != 0) {
				return "temporaryPasswordLife must not be less than zero";
			}
		}
		return null;
	}
}
