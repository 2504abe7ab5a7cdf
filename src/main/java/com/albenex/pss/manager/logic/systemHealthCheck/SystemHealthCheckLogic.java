/*
 * Runs an external health-check hook script on a repeating schedule and turns its exit code and
 * its "Message:" output lines into system warnings. initialise checks that the script exists and
 * that both periods are positive, then starts runHealthCheckContinuous, which runs one check and
 * schedules itself again after whatever period that check chose. runHealthCheckOnce holds the
 * mutex while it runs the script and builds the message, then raises or clears the warning outside
 * the lock. When the result or formatted message differs from the previous run, it re-checks file
 * spaces and notifies listeners. The getters expose the latest result and message to callers.
 */
package com.albenex.pss.manager.logic.systemHealthCheck;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.SystemHealthCheckWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.util.OsToLog;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.LineCollector;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Mutex;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

public class SystemHealthCheckLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Used as the warning name both when raising and when clearing, so the two calls build
     * warnings with the same code and name.
     */
    private static final String SYSTEM_HEALTH_CHECK = "System Health Check";
    private static final String MESSAGE_START = "Message:";

    /**
     * Becomes true only after initialise has found the script and valid periods; it stays false
     * otherwise.
     */
    private boolean showButton;
    /**
     * Serialises runs of runHealthCheckOnce, which is public and can be called directly as well as
     * from the scheduler, so two runs never write result and message at once.
     */
    protected Mutex mutex = new Mutex();
    /**
     * Stays null unless initialise reached scheduling, so runHealthCheckContinuous is meaningful
     * only after a successful initialise.
     */
    private Runnable task;
    /**
     * Exit code from the hook runner, or 3 when script running is disabled; -1 is logged as a
     * failure to find or read the script.
     */
    private int result;
    private MessageFormatArgs message;

    private int healthyPeriod;
    private int errorPeriod;
    /**
     * Delay in seconds before the next scheduled run, reset to healthyPeriod each run and switched
     * to errorPeriod only by result 2.
     */
    private int period;
    private int previousResult;
    private MessageFormatArgs previousMessage;
    /**
     * When false, the script is never run and every check reports result 3 with the deprecation
     * warning.
     */
    private final boolean deprecationBypassEnabled;

    public SystemHealthCheckLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        deprecationBypassEnabled = logic.getInitSettings().isHealthCheckScriptEnabled();
    }

    public void initialise() {

        try {
            File hookFile = OsUtil.getHookScriptFile(OsUtil.Hook.HEALTH_CHECK);
            // Returning here leaves task unset and showButton false, so no checks are ever
            // scheduled.
            if (hookFile.exists() == false) {
                LOG.info(String.format("System health check script %s does not exists. Will not continue " +
                        "with system health checks", hookFile.getPath()));
                return;
            }
        } catch (FileNotFoundException e) {
             LOG.error("No system health check script found. Cannot continue with system health check");
             return;
        }

        healthyPeriod = getInitSettings().getHealthCheckPeriodSecs();
        errorPeriod = getInitSettings().getHealthCheckErrorPeriodSecs();
        previousResult = 0;
        previousMessage = null;
        period = healthyPeriod;

        // Both periods must be at least 1; if either is zero or negative nothing is scheduled and
        // only the error is logged.
        if (healthyPeriod > 0 && errorPeriod > 0) {
            task = this::runHealthCheckContinuous;
            showButton = true;
            // The first check runs synchronously on the caller's thread; later checks run through
            // the scheduler.
            runHealthCheckContinuous();
        } else {
            LOG.error("System health check period cannot be set below 1. Set these values to equal or greater" +
                    " than 1 and restart the system to start the health checks.");
        }
    }

    private void runHealthCheckContinuous() {

        runHealthCheckOnce();
        // Scheduling happens after the check so it uses the period that check just chose, e.g. a
        // result of 2 with errorPeriod 30 means the next run starts in 30 seconds.
        logic.scheduleLongTask(task, period, TimeUnit.SECONDS);
    }

    public void runHealthCheckOnce() {
        LOG.warn("The custom system health check feature is deprecated and will be removed in a future release.");

        try (Mutex.MutexLock lock = mutex.lock()) {
            LOG.info("Starting system health check");

            final StringBuilder messageLines = new StringBuilder();
            // Collects the script output lines into messageLines so they can be scanned for
            // "Message:" lines once the script finishes.
            final ProcessUtils.FilterFactory[] messageLineFactory = new ProcessUtils.FilterFactory[] {
                    new ProcessUtils.FilterFactory() {
                        @Override
                        public FilterOutputStream createFilter(OutputStream os) {
                            return new LineCollector(os, messageLines);
                        }
                    }
            };

            final ProcessUtils.FilterFactory[] writeToLogFactory = new ProcessUtils.FilterFactory[] {
                    new OsToLog.OsToLogFilterFactory()
            };

            if (deprecationBypassEnabled)
                result = OsUtil.runHookScriptWithResult(OsUtil.Hook.HEALTH_CHECK, null, messageLineFactory, writeToLogFactory);
            else
                result = 3;

            if (result == -1) {
                LOG.error("Failed to find or read health check file.");
            }

            // The last "Message:" line wins, even a blank one: "Message: disk low" followed by
            // "Message:   " trims to null, so the default message is used.
            BufferedReader br = new BufferedReader(new StringReader(messageLines.toString()));
            String line;
            String latestMessage = null;
            try {
                while ((line = br.readLine()) != null) {
                    if (line.startsWith(MESSAGE_START)) {
                        latestMessage = StringUtil.trimToNull(line.substring(MESSAGE_START.length(), line.length()));
                    }
                }
            } catch (IOException e) {
                LOG.error(e, "Failed to read message from Hook script");
            }
            if (latestMessage == null)
                message = Key.SystemHealthCheckWarningDefaultMessage.noArgs();
            else
                message = Key.SystemHealthCheckWarningMessage.addArgs(latestMessage);
        }

        // Reset before the switch so that only result 2 lengthens or shortens the interval; every
        // other result uses the healthy period.
        period = healthyPeriod;

        // Runs after the lock is released, so warning handling and listener calls happen outside
        // the mutex.
        switch (result) {
            case 0:
                LOG.info("System health check complete. No errors found");
                clearSystemWarning();
                break;
            case 1:
                raiseSystemWarning(Key.SystemHealthCheckWarningWarningTitle.noArgs(), message);
                break;
            case 2:
                raiseSystemWarning(Key.SystemHealthCheckWarningErrorTitle.noArgs(), message);
                period = errorPeriod;
                break;
            case 3:
                raiseSystemWarning(Key.SystemHealthCheckWarningDeprecatedTitle.noArgs(), Key.SystemHealthCheckWarningDeprecatedMessage.noArgs());
                break;
            // Covers -1 and any unknown code; this run neither raises nor clears a warning.
            default:
                LOG.error(
                        "health-check script returns a result not recognised by VideoManager. The result 0, 1 or 2 must be returned.");
                break;
        }

        // Messages are compared as formatted strings, not as objects, so an identical message with
        // a new args object does not count as a change. Only on a change are file spaces
        // re-checked, listeners fired and the previous values updated.
        if ( (result != previousResult) || !StringUtil.areEqual(logic.getServerBundle().formatString(message), logic.getServerBundle().formatString(previousMessage)) ) {
            logic.fileStorageLogic().checkAllFileSpaces(false);
            listeners.fireSystemHealthCheckStateChanged();
            previousResult = result;
            previousMessage = message;
        }

    }

    public int getResult() {
        return result;
    }

    public MessageFormatArgs getMessage() {
        return message;
    }

    /**
     * Only result 2 counts as an error; warnings (1) and the deprecation result (3) do not.
     */
    public boolean hasSystemError() {
        return result == 2;
    }

    public boolean showButton() {
        return showButton;
    }

    protected void raiseSystemWarning(MessageFormatArgs title, MessageFormatArgs description) {
        LOG.error("Raising SystemWarning: %s, %s", logic.getServerBundle().formatString(title), logic.getServerBundle().formatString(description));
        SystemHealthCheckWarning failure = new SystemHealthCheckWarning(Warning.WarningCode.SYSTEM_HEALTH_CHECK, SYSTEM_HEALTH_CHECK, title, description);
        logic.addWarning(failure);
    }

    /**
     * The warning is built with a null title and description and carries only the code and name
     * used when raising it.
     */
    protected void clearSystemWarning() {
        SystemHealthCheckWarning failure = new SystemHealthCheckWarning(Warning.WarningCode.SYSTEM_HEALTH_CHECK, SYSTEM_HEALTH_CHECK, null, null);
        logic.clearWarning(failure);
    }

}
