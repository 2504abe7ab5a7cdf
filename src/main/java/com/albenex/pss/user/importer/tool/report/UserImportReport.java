/*
 * Prints the tool's summaries: the task list and the excluded invalid records before changes are
 * sent, and the final outcome afterwards. In dry-run mode it either asks on standard input whether
 * to apply the changes or, when the prompt is turned off, ends with an exit code. The error list
 * lives in the UserImportError built from the configuration. Callers set the synced count and
 * increment the error count.
 */
package com.albenex.pss.user.importer.tool.report;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

public class UserImportReport {
    private static final Log LOG = Log.makeLog();

    /**
     * One Scanner on standard input is kept for the report, so every prompt reads from the same
     * stream.
     */
    private final Scanner scanner = new Scanner(System.in);

    private int numRecordsSynced;
    private int numRecordsWithErrors;
    private final UserImportError userImportError;

    public UserImportReport(Configuration configuration) {
        userImportError = new UserImportError(configuration);
    }

    /**
     * Lists each task with its details, then the excluded records, then userStats. In dry-run mode
     * with the prompt on, the user is asked whether to continue. With the prompt off,
     * logCodeAndExit receives 1 when any invalid data or recorded error exists, and 0 otherwise.
     * Outside dry-run mode the method only prints.
     */
    public void printUserImportReportSummaryBeforeSending(Map<String, UserOrGroupData> allUserOrGroupMapInvalidData, List<Task> userImportTasks,
                                                          String userStats) {
        boolean hasIncorrectValues = !allUserOrGroupMapInvalidData.isEmpty();

        LOG.info("User Import Tool will make the following changes:");
        userImportTasks.forEach(task -> task.getTaskDetails(LOG, true));

        if (hasIncorrectValues) {
            printImportData("DATA EXCLUDED FROM THE IMPORT", allUserOrGroupMapInvalidData);
        }

        if (userStats != null) {
            LOG.info(userStats);
        }

        if (userImportError.getConfiguration().isDryRunMode()) {
            if (!userImportError.getConfiguration().isNoDryRunApplyPrompt()) {
                promptMessage();
            } else {
                if (hasIncorrectValues || !userImportError.getErrorList().isEmpty()) {
                    InternalConfiguration.logCodeAndExit(LOG, 1);
                } else {
                    InternalConfiguration.logCodeAndExit(LOG, 0);
                }
            }
        }
    }

    /**
     * Logs the outcome message, the synced count and each task without details.
     * numRecordsWithErrors only affects the message. The exit code of 1 depends on invalid data or
     * entries in the error list, and userStats are logged after that check.
     */
    public void printUserImportReportSummary(Map<String, UserOrGroupData> allUserOrGroupMapInvalidData, List<Task> userImportTasks,
                                             String userStats) {
        boolean hasIncorrectValues = !allUserOrGroupMapInvalidData.isEmpty();

        String message = "User Import Tool has finished ";

        if (hasIncorrectValues || numRecordsWithErrors > 0) {
            message += "but with errors. Please, see the log for more information.";
        } else {
            message += "successfully.";
        }

        LOG.info(message);

        LOG.info(this.numRecordsSynced + " users/groups have been processed.");

        userImportTasks.forEach(task -> task.getTaskDetails(LOG, false));

        if (hasIncorrectValues) {
            printImportData("DATA EXCLUDED FROM THE IMPORT", allUserOrGroupMapInvalidData);
        }

        if (hasIncorrectValues || !userImportError.getErrorList().isEmpty()) {
            InternalConfiguration.logCodeAndExit(LOG, 1);
        }

        if (userStats != null) {
            LOG.info(userStats);
        }
    }

    private void printImportData(String title, Map<String, UserOrGroupData> allUserOrGroupMapInvalidData) {
        // The data column is padded to 100 characters and the reasons column to 32. printRecord
        // truncates data to 100 characters so the rows line up.
        String dataFormat = "%-100s %-32s";
        String separator = "------------";

        LOG.info("Printing additional information...");
        LOG.info("#####################################");
        LOG.info("### " + title + " ###");
        LOG.info("#####################################");
        LOG.info(dataFormat, separator, separator);
        LOG.info(dataFormat, "-  Data  -", "- Reason(s) -");
        LOG.info(dataFormat, separator, separator);

        // Keys are ignored; each row is built from the record alone.
        allUserOrGroupMapInvalidData.forEach((key, value) -> printRecord(dataFormat, value));
    }

    private void printRecord(String dataFormat, UserOrGroupData userOrGroup) {
        // Reasons are the error enum names joined by ", ", so two reasons print as "A, B".
        String reasons = userOrGroup.getErrorReason().stream()
                .map(Enum::toString)
                .collect(Collectors.joining(", "));

        LOG.info(dataFormat, StringsUtil.truncate(userOrGroup.printData(), 100), reasons);
    }

    /**
     * Reads tokens until one equals y or n, ignoring case; any other token repeats the request.
     * With no input at all, or input that ends before a valid answer, the answer is n. An answer
     * of n logs the cancellation and calls logCodeAndExit with 0, while y returns so the caller
     * goes on.
     */
    private void promptMessage() {
        LOG.info("Would you like to continue and apply all the changes? Y/N: ");

        String userResponse = "n";

        if (scanner.hasNext()) {
            userResponse = scanner.next();

            LOG.info("User response: " + userResponse);

            while ((!userResponse.equalsIgnoreCase("y")) && (!userResponse.equalsIgnoreCase("n"))) {
                LOG.info("Incorrect value, please try again. Y/N: ");

                if (scanner.hasNext()) {
                    userResponse = scanner.next();
                    LOG.info("User response: " + userResponse);
                } else {
                    userResponse = "n";
                }
            }
        }

        if (userResponse.equalsIgnoreCase("n")) {
            LOG.info("Process cancelled by the user.");
            InternalConfiguration.logCodeAndExit(LOG, 0);
        }
    }

    public void incrementNumRecordsWithErrors() {
        this.numRecordsWithErrors++;
    }

    public void setNumRecordsSynced(int numRecordsSynced) {
        this.numRecordsSynced = numRecordsSynced;
    }

    public UserImportError getUserImportError() {
        return userImportError;
    }
}
