/*
 * Contract for turning a reader over a goals-and-groups CSV into a parse result, given a client UI
 * bundle.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.CsvParseResult;

import java.io.BufferedReader;

public interface CsvParseService {
	CsvParseResult parse(BufferedReader csvReader, UiBundle.Accessor clientBundle);
}
