package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.custom_fields.CustomField;

/**
 * Entry point for checking whether a user may read a custom field.
 */
public interface CustomFieldsFacade {
	/**
	 * Determine if <code>permissionProvider</code> can read custom field <code>customField</code>.
	 *
	 * @param customField The custom field.
	 * @param permissionProvider The user.
	 *
	 * @return true if <code>permissionProvider</code> can read <code>customField</code>
	 */
	boolean canReadCustomField(CustomField customField, UserPermissionProvider permissionProvider);
}
