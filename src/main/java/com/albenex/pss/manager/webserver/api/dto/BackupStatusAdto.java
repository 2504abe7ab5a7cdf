package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

/**
 * Web API JSON for the state of the database backup: whether one is running, and when and how the
 * last one ended. The backup thread keeps one and hands out copies.
 */
public class BackupStatusAdto implements Cloneable {

    /** How a backup ended. */
    public enum BackupResult {
        SUCCEEDED,
        FAILED,
        SKIPPED
    }

    public boolean running;
    public Date lastStarted;
    public Date lastCompleted;
    public BackupResult lastResult;
    public String lastError;

    public BackupStatusAdto() {
    }

    public void startBackup() {
        running = true;
        lastStarted = new Date();
    }

    /**
     * @param error what went wrong, for a failed backup
     */
    public void completeBackup(BackupResult result, String error) {
        running = false;
        lastCompleted = new Date();
        lastResult = result;
        lastError = error;
    }

    @Override
    public BackupStatusAdto clone() {
        try {
            return (BackupStatusAdto) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
