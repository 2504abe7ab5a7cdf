/*
 * Reads CSV text into BeaconCsvRow beans through opencsv, matching columns by their header names.
 */
package com.albenex.pss.manager.logic.beacon.csvimport;

import com.opencsv.bean.CsvToBeanBuilder;

import java.io.StringReader;
import java.util.List;

public class BeaconCsvParser {

    public List<BeaconCsvRow> parse(String csvContent) {
        // Null, empty or whitespace-only content is rejected before opencsv runs.
        if (csvContent == null || csvContent.isBlank()) {
            throw new BeaconCsvParseException("CSV content must not be empty");
        }

        try {
            return new CsvToBeanBuilder<BeaconCsvRow>(new StringReader(csvContent))
                    .withType(BeaconCsvRow.class)
                    .build()
                    .parse();
        } catch (Exception e) {
            // Any opencsv failure, such as a cell it cannot convert, is rethrown with the original
            // as cause.
            throw new BeaconCsvParseException("Failed to parse beacon CSV: " + e.getMessage(), e);
        }
    }
}
