/*
 * Maps each saved-search action to its dock-controller audit template, using the same six methods
 * as the device variant. Code written against SavedSearchAuditTemplateTypes can log
 * dock-controller saved-search changes once this component is injected in place of the device one.
 */
package com.albenex.pss.manager.audit.savedsearch;

import com.albenex.pss.manager.audit.AuditTemplateType;

import org.springframework.stereotype.Component;

@Component
public class DockControllersSavedSearchAuditTemplateTypes implements SavedSearchAuditTemplateTypes {

	@Override
	public AuditTemplateType getAdd() {
		return AuditTemplateType.DOCKCONTROLLER_SAVED_SEARCH_ADD;		
	}

	@Override
	public AuditTemplateType getAddInCategory() {
		return AuditTemplateType.DOCKCONTROLLER_SAVED_SEARCH_ADD_IN_CATEGORY;		
	}

	@Override
	public AuditTemplateType getAddInCategoryWithFilters() {
		return AuditTemplateType.DOCKCONTROLLER_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER;		
	}

	@Override
	public AuditTemplateType getAddWithFilters() {
		return AuditTemplateType.DOCKCONTROLLER_SAVED_SEARCH_ADD_WITH_FILTERS;		
	}

	@Override
	public AuditTemplateType getDelete() {
		return AuditTemplateType.DOCKCONTROLLER_SAVED_SEARCH_DELETE;		
	}

	@Override
	public AuditTemplateType getEdit() {
		return AuditTemplateType.DOCKCONTROLLER_SAVED_SEARCH_EDIT;		
	}

}
