/*
 * Turns CSV text into a list of beans of the row type fixed at construction. Empty input is
 * rejected first, and the rest goes to OpenCSV's bean builder, which maps the columns onto that
 * type.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvValidationException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.CsvImportRow;
import com.albenex.pss.util.StringUtil;
import com.opencsv.bean.CsvToBeanBuilder;

import java.io.StringReader;
import java.util.List;
import java.util.Objects;

public class BaseCsvParser<T extends CsvImportRow> {

	private final Class<T> rowType;

	public BaseCsvParser(Class<T> rowType) {
		this.rowType = Objects.requireNonNull(rowType, "rowType must not be null");
	}
	
	public List<T> parse(String csvContent) {
        if (StringUtil.isEmpty(csvContent)) {
            throw new CsvValidationException("CSV content must not be empty");
        }
        // A new reader and builder are made on each call, so one parser can be reused; OpenCSV
        // binding errors are not caught here and reach the caller.
        return new CsvToBeanBuilder<T>(new StringReader(csvContent))
            .withType(rowType)
            .build()
            .parse();
    }
}
