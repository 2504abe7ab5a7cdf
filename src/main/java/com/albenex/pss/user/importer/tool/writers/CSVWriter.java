package com.albenex.pss.user.importer.tool.writers;

import com.albenex.pss.user.importer.tool.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * This class generates a valid and formatted CSV file.
 */
public class CSVWriter {

    private static final Log LOG = Log.makeLog();

    /**
     * Creates missing parent directories and overwrites any existing file. Output is UTF-8,
     * comma-separated, double-quoted, with CRLF line ends. IOExceptions are logged and
     * rethrown as UncheckedIOException, so callers can tell that a write failed.
     */
    public static void writeOutputFile(final String[] headers, final List<String[]> data, final String filePath) {
        final File csvFile = new File(filePath);
        final File csvFileParent = csvFile.getParentFile();

        if (csvFileParent != null) {
            csvFileParent.mkdirs();
        }

        try (
            final Writer writer = Files.newBufferedWriter(Paths.get(csvFile.getAbsolutePath()), StandardCharsets.UTF_8);
            final com.opencsv.CSVWriter csvWriter = new com.opencsv.CSVWriter(writer, ',', '"', com.opencsv.CSVWriter.DEFAULT_ESCAPE_CHARACTER, "\r\n")
        ) {
            // Null headers writes data rows only.
            if (headers != null) {
                csvWriter.writeNext(headers);
            }
            for (final String[] rowValue : data) {
                csvWriter.writeNext(rowValue);
            }

            LOG.info("The file is ready in: " + csvFile.getAbsolutePath());
        } catch (IOException e) {
            LOG.error("An error has occurred while writing the CSV file: " + e.getMessage());
            throw new UncheckedIOException(e);
        }
    }
}
