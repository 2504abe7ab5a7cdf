/*
 * Gives each saved-search action an audit template, so shared saved-search code can log for
 * whichever entity kind the implementation covers.
 */
package com.albenex.pss.manager.audit.savedsearch;

import com.albenex.pss.manager.audit.AuditTemplateType;

public interface SavedSearchAuditTemplateTypes {

	AuditTemplateType getAdd();
	AuditTemplateType getAddInCategory();
	AuditTemplateType getAddInCategoryWithFilters();
	AuditTemplateType getAddWithFilters();
	AuditTemplateType getDelete();
	AuditTemplateType getEdit();

}
