/*
 * CSV import error payload whose constructor sets the inherited error key and arguments.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

public class CsvImportErrorAdto extends ErrorAdto {

	public CsvImportErrorAdto(String errorKey, String[] errorArgs) {
		this.errorKey = errorKey;
		this.errorArgs = errorArgs;
	}
}
