/*
 * Reads CSV files of users, groups, roles, relationships and Wi-Fi entries into one
 * insertion-ordered map of UserOrGroupData, keyed by each record's key identifier. readFile
 * streams records and decides for each one whether it is a [section] marker, a header row or data.
 * selectReaderForFormat then sends data rows either to the single-file reader, which needs a
 * username column and allows a type column, or to the sectioned reader, which passes the row to
 * ReaderUtil according to the section kind. The section can come from the file's base name or from
 * [name] lines inside the file, and each section brings its own header row. Errors this class
 * finds go to the shared State instead of being thrown. Both collections are instance fields, so
 * repeated readFile calls add to the same map and duplicate-name set; read the result with
 * getUserOrGroupsMap afterwards.
 */
package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;

public class CSVReader {

    /**
     * Lazily captures the text between a [ and the next ]. isLineASection needs the whole first
     * cell to match, as with "[Users]", while parseSectionLine only searches and takes "Users" as
     * group 1.
     */
    private final Pattern sectionNamePattern = Pattern.compile("\\[(.*?)]");

    private static final String SEPARATOR = ",";
    private static final Log LOG = Log.makeLog();


    private final State userImportState;
    private final DataValidator dataValidator;

    /**
     * Names seen so far across all rows and readFile calls; it is handed to the duplicate checks
     * in DataValidator and ReaderUtil.
     */
    private final Set<String> uniqueUserGroupNames = new HashSet<>();
    /**
     * LinkedHashMap keeps records in the order their keys were first added. A later put with the
     * same key replaces the value but keeps its original position.
     */
    private final Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();

    public CSVReader(State userImportState) {
        this.userImportState = userImportState;
        // The validator gets the same State, so its errors land in the same report.
        dataValidator = new DataValidator(userImportState);
    }

    public void readFile(FileData fileData) {
        // BOMInputStream drops a leading UTF-8 byte order mark; otherwise the first header cell or
        // a [section] marker on row one would start with an invisible character and fail to match.
        // The path is trimmed and its separators converted to the running system's. The escape
        // character '\0' turns off backslash escaping, so only the double quote is special.
        // try-with-resources closes the whole stream chain.
        try (final com.opencsv.CSVReader reader = new com.opencsv.CSVReaderBuilder(
                new InputStreamReader(new BOMInputStream(new FileInputStream(FilenameUtils.separatorsToSystem(fileData.getPath().trim()))),
                        StandardCharsets.UTF_8)).withCSVParser(new com.opencsv.CSVParserBuilder().withSeparator(SEPARATOR.charAt(0))
                        .withQuoteChar('\"').withEscapeChar('\0').build()).build()) {

            // False for a plain single-file CSV. It becomes true once the file name or a [section]
            // line names a supported section, and it never goes back to false.
            boolean isCsvSectioned = false;

            boolean isHeaderProcessed = false;
            // Counts records read, including section markers and header rows, so the numbers in
            // error messages follow the file's rows.
            int lineCounter = 0;
            String section = null;

            Map<String, Integer> headersList = new HashMap<>();
            Map<String, Boolean> presentColumns = new HashMap<>();
            String[] headers = null;

            // Preset headers from the file settings take the place of the file's first row, which
            // is then read as data. They are split on commas without trimming.
            if (!StringsUtil.isNullOrWhiteSpace(fileData.getHeaders())) {
                headers = fileData.getHeaders().split(SEPARATOR);
            }

            // A path ending in Users.csv gives the base name Users, which is checked against the
            // section tables. When it matches, the whole file is read in sectioned mode from the
            // first row.
            if (isSectionSupported(getFileName(fileData.getPath()))) {
                section = getFileName(fileData.getPath());
                LOG.info("Section detected: " + section);
                isCsvSectioned = true;
            }


            String[] line;
            while ((line = reader.readNext()) != null) {
                lineCounter++;
                // The marker test looks only at the first cell, so a row starting with "[Groups]"
                // counts as a marker even if it has more cells.
                if (isLineASection(line[0])) {
                    // On a bad or unsupported name, parseSectionLine and formatErrorAndFail record
                    // a fatal error but return normally. This branch still switches to that
                    // section and reads its header row.
                    section = parseSectionLine(line[0], lineCounter);
                    if (!isSectionSupported(section)) {
                        formatErrorAndFail(lineCounter, "The section " + section + " is not supported");
                    }

                    LOG.info("Section detected: " + section);
                    isCsvSectioned = true;
                    // The header row read below is also a file row, so the counter moves past it
                    // too.
                    lineCounter++;
                    headers = reader.readNext();
                    // Forces the next data row to rebuild headersList from the new header row.
                    isHeaderProcessed = false;
                    continue;
                }


                // Without preset headers, the first non-marker row is taken as the header row and
                // is not imported.
                if (headers == null) {
                    headers = line;
                    continue;
                }

                // The header lookup is built on the first data row after each header row, so a
                // header row with no data beneath it is never validated or logged.
                if (!isHeaderProcessed) {
                    LOG.info("Detected column headers:");
                    LOG.info(String.join(", ", headers));
                    // A fresh map for each header row stops column positions from an earlier
                    // section from carrying over.
                    headersList = new HashMap<>();
                    dataValidator.checkIfHeadersExist(headers, presentColumns, headersList);
                    isHeaderProcessed = true;
                }

                selectReaderForFormat(isCsvSectioned, line, lineCounter, headersList, fileData, section);

            }

        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // its subclass. A missing file is recorded as a fatal error.
            userImportState.addError("File '" + fileData.getPath() + "' not found", true);
        } catch (IOException | com.opencsv.exceptions.CsvValidationException e) {
            // Other read failures, including opencsv's CsvValidationException, are logged and
            // recorded as fatal.
            LOG.error("An error has occurred while reading the CSV file: " + e.getMessage());
            userImportState.addError("An error has occurred while reading the file '" + fileData.getPath() + "': " + e.getMessage(), true);
        }

    }

    private boolean isSectionSupported(String line) {
        String sectionName = StringsUtil.toLowerCaseTrimAndRemoveSpaces(line);
        boolean sectionExist = InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.get(sectionName) != null;
        sectionExist = sectionExist || InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.get(sectionName) != null;
        sectionExist = sectionExist || InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.get(sectionName) != null;
        sectionExist = sectionExist || InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.get(sectionName) != null;
        sectionExist = sectionExist || InternalConfiguration.SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.get(sectionName) != null;
        return sectionExist;
    }

    /**
     * A new ReaderUtil wraps each row's values. An ArrayIndexOutOfBoundsException raised while
     * reading the row is reported as a non-fatal line error, and the loop moves on to the next
     * row.
     */
    private void selectReaderForFormat(boolean isCsvSectioned,
                                    String[] lineValues, int lineCounter,
                                    Map<String, Integer> headersList, FileData fileData, String section) {
        try {
            ReaderUtil readerUtil = new ReaderUtil(lineValues, userImportState);

            if (!isCsvSectioned) {
                readSingleFileData(readerUtil, lineCounter, headersList, fileData.getDefaultValues());
            } else {
                readSectionedUserData(section, readerUtil, lineCounter,fileData.getDefaultValues(), headersList);
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            LOG.error(UserImportError.Code.FORMAT_ERROR.toString());
            userImportState.addError("Line " + lineCounter + ": An error has occurred while reading data. The data does not match the format required. Omitting from import.", false);
            LOG.trace(ex, ex.getMessage());
        }
    }

    private void readSingleFileData(ReaderUtil readerUtil, int lineCounter,
                                    Map<String, Integer> headersList,
                                    Map<String, String> defaultValues) {

        /*
            For data coming from a single file header username has to be present and the type field can be specified as well
            This method should be able to handle whether the type column is present or not.
         */

        if (!DataValidator.headerExist(headersList, "username")) {
            // This is checked on every data row, so a missing username column logs a fatal error
            // once per row, and each row is still read.
            formatErrorAndFail(lineCounter, "Header 'User name' not found");
        }

        boolean incorrectValue = false;
        UserOrGroupData userOrGroupData = new UserOrGroupData();


        // The type comes from the row or from defaults. When checkDataType returns null the row is
        // marked incorrect, but it is still stored.
        String typeStringValue = DataValidator.readValue("type", readerUtil, headersList, defaultValues);
        UserOrGroup.PssUserType type = dataValidator.checkDataType("type", typeStringValue, lineCounter, userOrGroupData);
        if (type == null) {
            incorrectValue = true;
        }

        userOrGroupData.setType(type);

        // The empty-name check only reports to State; the row carries on with whatever name was
        // read.
        String userOrGroupName = DataValidator.readValue("username", readerUtil, headersList, defaultValues);
        DataValidator.isUserOrGroupNameEmpty(userOrGroupName, lineCounter, userImportState);
        userOrGroupData.setUserName(userOrGroupName);

        // Because || short-circuits, once incorrectValue is true the later checks are skipped. A
        // row with a bad type is therefore not checked for duplicates and does not go through
        // updateUserGroupDataDefaults.
        incorrectValue = incorrectValue || DataValidator.checkDuplicateUserGroupNames(uniqueUserGroupNames, lineCounter, userOrGroupData.getUserName(), userOrGroupData, userImportState);
        incorrectValue = incorrectValue || readerUtil.updateUserGroupDataDefaults(lineCounter, userOrGroupData, headersList, defaultValues);

        userOrGroupData.setRolenames(new HashSet<>());
        // Upper bound for the multi-value columns below; five headers give 4. headersList.get
        // returns null for a column the file lacks, and that null is passed to getSanitisedList as
        // is.
        Integer lastHeaderIdx = headersList.size() - 1;
        Integer roleValuesIdx = headersList.get("rolename");
        Set<String> rolenames = DataValidator.getSanitisedList(readerUtil, roleValuesIdx, lastHeaderIdx);
        userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(rolenames));

        Integer memberOfValuesIdx = headersList.get("memberof");
        Set<String> groupNames = DataValidator.getSanitisedList(readerUtil, memberOfValuesIdx, lastHeaderIdx);
        userOrGroupData.getGroups().addAll(DataValidator.convertToUserOrGroupNameSet(groupNames));

        Integer autoShareValuesIdx = headersList.get("autoshare");
        Set<String> autoShareNames = DataValidator.getSanitisedList(readerUtil, autoShareValuesIdx, lastHeaderIdx);
        userOrGroupData.getAutoShareWithUsers().addAll(DataValidator.convertToUserOrGroupNameSet(autoShareNames));

        Integer videoShareValuesIdx = headersList.get("videoshare");
        Set<String> videoShareNames = DataValidator.getSanitisedList(readerUtil, videoShareValuesIdx, lastHeaderIdx);
        userOrGroupData.getCreateVideoSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(videoShareNames));

        Integer incidentShareValuesIdx = headersList.get("incidentshare");
        Set<String> incidentShareNames = DataValidator.getSanitisedList(readerUtil, incidentShareValuesIdx, lastHeaderIdx);
        userOrGroupData.getCreateIncidentSharesFor().addAll(DataValidator.convertToUserOrGroupNameSet(incidentShareNames));

        Integer supervisesIdx = headersList.get("supervises");
        Set<String> supervisedNames = DataValidator.getSanitisedList(readerUtil, supervisesIdx, lastHeaderIdx);
        userOrGroupData.getSupervisedUsers().addAll(DataValidator.convertToUserOrGroupNameSet(supervisedNames));

        // A single INCORRECT_VALUE reason covers whichever of the checks above failed.
        if (incorrectValue) {
            userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
        }
        // A later row with the same key replaces this record in the map.
        userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
    }

    private void readSectionedUserData(String section, ReaderUtil readerUtil, int lineCounter, Map<String, String> defaultValues, Map<String, Integer> headersList) {
        String sanitisedSection = StringsUtil.toLowerCaseTrimAndRemoveSpaces(section);

        UserOrGroupData userOrGroupData = new UserOrGroupData();

        // Every row in a section checks for a type column. Finding one records a fatal error, but
        // the row is still handled by its section.
        if (DataValidator.headerExist(headersList, "type")) {
            formatErrorAndFail(lineCounter,
                    "You cannot use a section or file called '" + section + "' to define the 'Type' column. " +
                            "If you want to define users and groups in a single file, please rename the file to something else and update the configuration file to use the new name.");
        }

        // The tables are tried in this order, using the same normalised key as isSectionSupported.
        // The process methods receive the shared map directly and may return null, in which case
        // nothing is stored here.
        if (InternalConfiguration.SUPPORTED_USER_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter, UserOrGroup.PssUserType.USER, defaultValues, headersList);
        } else if (InternalConfiguration.SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter, UserOrGroup.PssUserType.GROUP, defaultValues, headersList);
        } else if (InternalConfiguration.SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processRoles(userOrGroupsMap, lineCounter, headersList);
        } else if (InternalConfiguration.SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processRelationships(userOrGroupsMap, lineCounter, headersList);
        } else if (InternalConfiguration.SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.get(sanitisedSection) != null) {
            userOrGroupData = readerUtil.processWiFis(userOrGroupsMap, lineCounter, defaultValues, headersList);
        }

        if (userOrGroupData != null) {
            userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
        }
    }

    /**
     * "[ Users ]" gives " Users " with its spaces kept. "[]" leaves the name empty, records a
     * fatal error and returns "".
     */
    private String parseSectionLine(String line, int lineCounter) {
        String sectionName = "";
        final String errorMessage = "The section name is not valid";

        Matcher matcher = sectionNamePattern.matcher(line);
        if (matcher.find()) {
            sectionName = matcher.group(1);
        }

        if (sectionName.length() == 0) {
            formatErrorAndFail(lineCounter, errorMessage);
        }

        return sectionName;
    }

    private boolean isLineASection(String line) {
        return sectionNamePattern.matcher(line).matches();
    }

    /**
     * FilenameUtils.getBaseName drops the directory and the extension, so "data/Users.csv" gives
     * "Users".
     */
    private String getFileName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /**
     * Only logs and records the error with the fatal flag set, then returns normally. Callers
     * carry on, and any stop depends on how that flag is handled by State and its users.
     */
    private void formatErrorAndFail(int lineCounter, String additionalInformation) {
        LOG.error(UserImportError.Code.FORMAT_ERROR.toString());
        userImportState.addError("Line " + lineCounter + ": An error has occurred while reading data. " + additionalInformation + ". User Import cannot continue", true);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, UserOrGroupData> getUserOrGroupsMap() {
        return userOrGroupsMap;
    }

}
