/*
 * Holds one unchanging record of start-up progress. The constructor fixes the stage and message
 * and stamps the current time, and the getters and toString only read them back.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The stage that server start-up has reached, with a message for the log and the platform status
 * file, and the time the stage was entered.
 */
public class LogicInitDetails implements Serializable {
    /**
     * Fixed at 1 so serialised instances stay readable for as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The steps of LogicImpl.initialiseLogic, in the order they run.
     */
    public enum InitDetailsStatus {
        INITIALISING_LOGGING_TO_FILE,
        INITIALISING_LIVE_STATS,
        INITIALISING_FILESYSTEM,
        CHECKING_FOLDER_PERMISSIONS,
        INITIALISING_CONFIG_FOLDER,
        INITIALISING_GRID,
        INITIALISING_DATABASE_SERVER,
        INITIALISING_DATABASE,
        INITIALISING_APP_MONITOR,
        INITIALISING_PROXY_AND_SETTINGS,
        INITIALISING_LICENCES,
        INITIALISING_LOCALES,
        INITIALISING_USER_ACCOUNTS,
        RUNNING_STARTUP_HOOK_SCRIPT,
        FETCH_VDS_SITE_SECRET,
        INITIALISING_KEYS,
        INITIALISING_FILESTORAGE,
        INITIALISING_EXPORTER,
        INITIALISING_DEVICE_LOGIC,
        CHECKING_FILESPACES,
        INITIALISING_FILE_SPACES,
        INITIALISING_PROFILES,
        INITIALISING_DEVICE_OPERATORS,
        INITIALISING_VDS_SITES,
        INITIALISING_DEVICE_GROUPS,
        INITIALISING_BUILT_IN_FIRMWARE,
        CHECKING_STARTUP_PERMISSION,
        INITIALISING_ENCRYPTION,
        INITIALISING_VDS,
        INITIALISING_RTSP,
        INITIALISING_ONVIF,
        INITIALISING_CLEARANCE,
        INITIALISING_ASSET_IMPORT,
        INITIALISING_TVM,
        /**
         * This is the last constant, so the ordinal order follows the start-up steps. Inserting a
         * constant elsewhere shifts the ordinal of every constant after it.
         */
        INITIALISING_COMPLETE
    }

    private final InitDetailsStatus status;
    private final String message;
    private final Date time;

    /**
     * Neither argument is checked, so the status and message may be null.
     */
    public LogicInitDetails(InitDetailsStatus status, String message) {
        this.status = status;
        this.message = message;
        // The time is taken when the object is built rather than passed in, so it records when
        // this stage was reported.
        this.time = new Date();
    }

    public InitDetailsStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        // For example, stage INITIALISING_GRID with message "Starting" gives "Logic init:
        // INITIALISING_GRID - Starting". A null message prints as null.
        return "Logic init: " + status + " - " + message;
    }
}
