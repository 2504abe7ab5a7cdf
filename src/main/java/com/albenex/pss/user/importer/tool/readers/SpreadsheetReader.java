/*
 * Reads an XLS or XLSX workbook read-only and matches each sheet name, after normalising it,
 * against the section maps of InternalConfiguration. In each supported sheet the first row fills
 * the header-to-column map, and every later row goes to a ReaderUtil method picked by section.
 * Each returned entry is stored by key identifier in a map shared by all sheets. That map and the
 * unique-name set live as long as the reader, so later sheets, and later readFile calls, are
 * handed the entries earlier ones produced. Read failures become fatal errors in the run state
 * instead of exceptions.
 */
package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads an XLS or XLSX workbook: each sheet named like a CSV section (Users, Groups, Roles,
 * Relationships, User WiFi) is read like that section, its first row giving the headers. Sheets
 * with other names are skipped.
 */
public class SpreadsheetReader {
    private static final Log LOG = Log.makeLog();

    private final State userImportState;
    private final DataValidator dataValidator;
    private final Set<String> uniqueUserGroupNames = new HashSet<>();
    private final Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();
    private final DataFormatter formatter = new DataFormatter();

    public SpreadsheetReader(State userImportState) {
        this.userImportState = userImportState;
        this.dataValidator = new DataValidator(userImportState);
    }

    public void readFile(FileData fileData) {
        // The configured path is trimmed and its separators converted to the system's; anything
        // that is not an existing regular file is a fatal error and nothing is read.
        File file = new File(FilenameUtils.separatorsToSystem(fileData.getPath().trim()));
        if (!file.isFile()) {
            userImportState.addError("File '" + fileData.getPath() + "' not found", true);
            return;
        }
        // No password, read-only; try-with-resources closes the workbook on every path.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            for (Sheet sheet : workbook) {
                // Normalised so the sheet name can be looked up in the section maps regardless of
                // case and spacing.
                String section = StringsUtil.toLowerCaseTrimAndRemoveSpaces(sheet.getSheetName());
                if (!isSupported(section)) {
                    LOG.info("Sheet '" + sheet.getSheetName() + "' is not a supported section; skipping it");
                    continue;
                }
                LOG.info("Section detected: " + sheet.getSheetName());
                readSheet(sheet, section, fileData.getDefaultValues());
            }
        } catch (IOException | RuntimeException e) {
            // One failing sheet ends the whole workbook with a single fatal error; entries stored
            // from sheets read before the failure stay in the map.
            userImportState.addError("An error has occurred while reading the spreadsheet '" + fileData.getPath() + "': " + e.getMessage(), true);
            LOG.trace(e, e.getMessage());
        }
    }

    private static boolean isSupported(String section) {
        return InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.containsKey(section)
                || InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.containsKey(section)
                || InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.containsKey(section)
                || InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.containsKey(section)
                || InternalConfiguration.SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.containsKey(section);
    }

    private void readSheet(Sheet sheet, String section, Map<String, String> defaultValues) {
        // Null until this sheet's first row has been read, so every sheet takes its headers from
        // its own first row.
        Map<String, Integer> headersList = null;
        FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
        for (Row row : sheet) {
            // getLastCellNum is one past the last cell index and -1 for a row without cells, hence
            // the max with 0. Missing cells stay null, and the rest become their displayed text,
            // with formulas evaluated.
            String[] values = new String[Math.max(0, row.getLastCellNum())];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.getCell(i) == null ? null : formatter.formatCellValue(row.getCell(i), evaluator);
            }
            if (headersList == null) {
                headersList = new HashMap<>();
                dataValidator.checkIfHeadersExist(values, new HashMap<>(), headersList);
                continue;
            }
            // Row numbers are zero-based, so adding 1 gives the line number a spreadsheet
            // application shows, which keeps it consistent for messages.
            int lineCounter = row.getRowNum() + 1;
            ReaderUtil readerUtil = new ReaderUtil(values, userImportState);
            UserOrGroupData userOrGroupData = null;
            if (InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.containsKey(section)) {
                userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter,
                        UserOrGroup.PssUserType.USER, defaultValues, headersList);
            } else if (InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.containsKey(section)) {
                userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter,
                        UserOrGroup.PssUserType.GROUP, defaultValues, headersList);
            } else if (InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.containsKey(section)) {
                userOrGroupData = readerUtil.processRoles(userOrGroupsMap, lineCounter, headersList);
            } else if (InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.containsKey(section)) {
                userOrGroupData = readerUtil.processRelationships(userOrGroupsMap, lineCounter, headersList);
            } else {
                // isSupported let only the five sections through, so anything not matched above is
                // the WiFi section.
                userOrGroupData = readerUtil.processWiFis(userOrGroupsMap, lineCounter, defaultValues, headersList);
            }
            // Rows yielding no entry or a null key identifier are not stored; a stored entry
            // replaces any earlier one with the same key.
            if (userOrGroupData != null && userOrGroupData.getKeyIdentifier() != null) {
                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        }
    }

    /**
     * The live map, holding every entry from every sheet read so far.
     */
    public Map<String, UserOrGroupData> getUserOrGroupsMap() {
        return userOrGroupsMap;
    }
}
