/*
 * Value object for the overall vault state: connection state, upload and config states each with
 * an optional error message, and the last sync time stamps for configuration, firmware and tags.
 * The setters return this so determineCurrentStatus can build a state in one chained expression.
 * The copy constructor duplicates all eight fields, and equals and hashCode cover those same
 * eight, so two snapshots are equal only when every field matches.
 */
package com.albenex.pss.manager.logic.ccvault.monitor;

import com.albenex.pss.manager.model.CCVaultSyncStatus;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;

public class CCVaultState {

    public enum CCVaultConnectionState {
        /**
         * Chosen when offline while some service is not yet synced.
         */
        OFFLINE_CONNECTION_REQUIRED,
        OFFLINE_IDLE,
        ONLINE
    }

    public enum CCVaultRecordingUploadState {
        UPLOAD_ERROR,
        UPLOAD_BUSY,
        UPLOAD_SYNCED
    }

    public enum CCVaultConfigState {
        CONFIG_ERROR,
        CONFIG_BUSY,
        CONFIG_SYNCED
    }

    private CCVaultConnectionState connectionState;
    private CCVaultRecordingUploadState uploadState;
    private String uploadError;
    private CCVaultConfigState configState;
    private String configError;
    private Instant configLastSyncedTimeStamp;
    private Instant firmwareLastSyncedTimeStamp;
    private Instant tagsLastSyncedTimeStamp;

    public CCVaultState() {
    }
    
    /**
     * Copies every field; that must not be null.
     */
    public CCVaultState(CCVaultState that) {
        this.connectionState = that.connectionState;
    
        this.uploadState = that.uploadState;
        this.uploadError = that.uploadError;

        this.configState = that.configState;
        this.configError = that.configError;
        
        this.configLastSyncedTimeStamp = that.configLastSyncedTimeStamp;
        this.firmwareLastSyncedTimeStamp = that.firmwareLastSyncedTimeStamp;
        this.tagsLastSyncedTimeStamp = that.tagsLastSyncedTimeStamp;
    }

    public CCVaultState setConnectionState(CCVaultConnectionState connectionState) {
        this.connectionState = connectionState;
        return this;
    }

    /**
     * The error message is stored as given, so passing null clears any earlier message.
     */
    public CCVaultState setUploadState(CCVaultRecordingUploadState state, String error) {
        uploadState = state;
        uploadError = error;
        return this;
    }

    public CCVaultState setConfigState(CCVaultConfigState state, String error) {
        configState = state;
        configError = error;
        return this;
    }
    
    /**
     * The three time stamps are read once here; later changes to syncStatus do not reach this
     * state.
     */
    public CCVaultState setSyncTimeStamps(CCVaultSyncStatus syncStatus) {
        this.configLastSyncedTimeStamp = syncStatus.getConfigLastSyncedTimeStamp();
        this.firmwareLastSyncedTimeStamp = syncStatus.getFirmwareLastSyncedTimeStamp();
        this.tagsLastSyncedTimeStamp = syncStatus.getTagsLastSyncedTimeStamp();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CCVaultState that = (CCVaultState) o;
        // Enum fields are compared by identity; strings and time stamps go through
        // ObjectUtil.areEqual.
        return connectionState == that.connectionState &&
               uploadState == that.uploadState &&
               ObjectUtil.areEqual(uploadError, that.uploadError) &&
               configState == that.configState &&
               ObjectUtil.areEqual(configError, that.configError) &&
               ObjectUtil.areEqual(configLastSyncedTimeStamp, that.configLastSyncedTimeStamp) &&
               ObjectUtil.areEqual(firmwareLastSyncedTimeStamp, that.firmwareLastSyncedTimeStamp) && 
               ObjectUtil.areEqual(tagsLastSyncedTimeStamp, that.tagsLastSyncedTimeStamp);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, keeping the two consistent.
        return ObjectUtil.hashCode(
            connectionState,
            uploadState,
            uploadError,
            configState,
            configError,
            configLastSyncedTimeStamp,
            firmwareLastSyncedTimeStamp,
            tagsLastSyncedTimeStamp);    }
}
