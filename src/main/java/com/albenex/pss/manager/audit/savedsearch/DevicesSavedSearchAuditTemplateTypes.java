/*
 * Supplies the device-specific audit template for each saved-search action: add, add in category,
 * with filters, or both, delete and edit. Callers that depend on SavedSearchAuditTemplateTypes get
 * device templates through this component without naming the enum constants.
 */
package com.albenex.pss.manager.audit.savedsearch;

import com.albenex.pss.manager.audit.AuditTemplateType;

import org.springframework.stereotype.Component;

@Component
public class DevicesSavedSearchAuditTemplateTypes implements SavedSearchAuditTemplateTypes {

	@Override
	public AuditTemplateType getAdd() {
		return AuditTemplateType.DEVICE_SAVED_SEARCH_ADD;		
	}

	@Override
	public AuditTemplateType getAddInCategory() {
		return AuditTemplateType.DEVICE_SAVED_SEARCH_ADD_IN_CATEGORY;		
	}

	@Override
	public AuditTemplateType getAddInCategoryWithFilters() {
		return AuditTemplateType.DEVICE_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER;		
	}

	@Override
	public AuditTemplateType getAddWithFilters() {
		return AuditTemplateType.DEVICE_SAVED_SEARCH_ADD_WITH_FILTERS;		
	}

	@Override
	public AuditTemplateType getDelete() {
		return AuditTemplateType.DEVICE_SAVED_SEARCH_DELETE;		
	}

	@Override
	public AuditTemplateType getEdit() {
		return AuditTemplateType.DEVICE_SAVED_SEARCH_EDIT;		
	}

}
