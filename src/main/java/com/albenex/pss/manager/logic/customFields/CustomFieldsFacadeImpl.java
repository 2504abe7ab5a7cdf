/*
 * Spring component that answers whether a user may read a custom field by delegating straight to
 * CustomFields.canRead, the check CustomFieldSetImpl also applies when filtering visible fields.
 */
package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldsFacadeImpl implements CustomFieldsFacade {
	@Override
	public boolean canReadCustomField(CustomField field, UserPermissionProvider permissionProvider) {
		return CustomFields.canRead(field, permissionProvider);
	}
}
