/*
 * Keeps the live picture of vault activity and publishes it as CCVaultState snapshots. It holds a
 * status per service type, the active uploads keyed by job signature, an online flag and the last
 * sync time stamps. Each mutator changes that state under the monitor lock and then calls
 * fireStatusUpdate, which rebuilds the state and hands a copy to the listener set. Failures can
 * raise a system warning naming the failed tag, configuration and firmware services, and a later
 * success clears it once all three are synced. Going from offline to online fires a connected
 * event; this class is registered for it and then asks for tags and configuration to be refreshed.
 */
package com.albenex.pss.manager.logic.ccvault.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultState.CCVaultConfigState;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultState.CCVaultConnectionState;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultState.CCVaultRecordingUploadState;
import com.albenex.pss.manager.model.CCVaultSyncStatus;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.CCVaultSyncSystemWarning;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CCVaultMonitor implements StatusChangeListener, PssServerListener.CCVaultConnectedListener {
    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final AtomicInteger currentConnectionCount;
    /**
     * Filled with one entry per service type in the constructor, so get(type) never returns null
     * for any enum constant.
     */
    private final EnumMap<CCVaultServiceType, CCVaultServiceStatus> statuses;
    /**
     * Keyed by job signature, so a second upload for the same job replaces the first.
     */
    private final Map<String, CCVaultUpload> uploads;
    private final AtomicBoolean online;
    private final AtomicBoolean autoUploadAtBase;

    /**
     * Null until the first fireStatusUpdate, then replaced wholesale by each
     * determineCurrentStatus call.
     */
    private CCVaultState vaultState;
    
    /**
     * Set by initialise; success dereferences it, so initialise must run before any success call.
     */
    private CCVaultSyncStatus syncStatus;

    public CCVaultMonitor(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
        
        currentConnectionCount = new AtomicInteger();
        statuses = new EnumMap<>(CCVaultServiceType.class);
        online = new AtomicBoolean(false);
        autoUploadAtBase = new AtomicBoolean(false);
        for (CCVaultServiceType type : CCVaultServiceType.values()){
            statuses.put(type, new CCVaultServiceStatus());
        }
        uploads = Collections.synchronizedMap(new HashMap<>());
        
        // Registers for server callbacks such as ccVaultConnected; shutdown is the only shown
        // place that removes it.
        listeners.addServerListener(this);
    }
    
    public void initialise(CCVaultSyncStatus vaultSyncStatus) {
        // Keeps its own instance built from the given status, then publishes the first state.
        syncStatus = new CCVaultSyncStatus(vaultSyncStatus);
        fireStatusUpdate();
    }
    
    public boolean isOnline() {
        return online.get();
    }
    
    public boolean isAutoUploadAtBase() {
        return autoUploadAtBase.get();
    }

    public void connect() {       
        currentConnectionCount.incrementAndGet();
        fireStatusUpdate();
    }
    
    public void disconnect() {        
        currentConnectionCount.decrementAndGet();
        fireStatusUpdate();
    }    
    
    public CCVaultState getVaultState() {
        synchronized (this) {
            // The copy constructor copies every field, so callers cannot alter the monitor's
            // current state through the returned object.
            return new CCVaultState(vaultState);
        }
    }
    
    public CCVaultUpload newUpload(ExportJob job, String id, long size) {
        // The upload reports stage changes back to this monitor as its StatusChangeListener.
        CCVaultUpload upload = new CCVaultUpload(job.getSignature(), id, this, size);
            
        synchronized(this) {
            uploads.put(job.getSignature(), upload);
        }
        fireStatusUpdate();
        
        return upload;
    }
    
    public void completeUpload(CCVaultUpload upload) {
        synchronized(this) {
            uploads.remove(upload.getJobSignature());
        }
        fireStatusUpdate();
    }
    
    public void busy(CCVaultServiceType type) {
        synchronized(this) {
            statuses.get(type).setBusy();
        }
        fireStatusUpdate();
    }
    
    public void failed(CCVaultServiceType type, Throwable cause, boolean suppressSystemWarning) {
        synchronized(this) {
            statuses.get(type).setError(cause);
        }

        // Rebuilds the warning from all three non-upload services, not just this one, so one
        // warning names every current failure.
        if(!suppressSystemWarning) {
            fireSystemWarningIfRequired();     
        }
        fireStatusUpdate();
    }
    
    /**
     * Empty, so an upload's stage change is only published when some other call triggers
     * fireStatusUpdate.
     */
    @Override
    public void changed(CCVaultUpload upload) {
    }    
    
    public void success(CCVaultServiceType type, Instant timeStamp) {
        synchronized(this) {
            statuses.get(type).setSynced();
            syncStatus.update(timeStamp, type);
        }
        // Only clears once tags, configuration and firmware are all synced; one success among
        // several failures leaves the warning in place.
        clearSystemWarningIfRequired();
        
        fireStatusUpdate();
    }
    
    /**
     * Collects message keys in fixed order tags, configuration, firmware, for those currently in
     * error; the UPLOAD service is never included.
     */
    private void fireSystemWarningIfRequired() {
        List<Object> errorList = new ArrayList<>();
        if(statuses.get(CCVaultServiceType.TAGS).status == Status.ERROR) {
            errorList.add(UiBundle.Key.CCVaultSyncSystemWarningTags.noArgs());
        }
        if(statuses.get(CCVaultServiceType.CONFIGURATION).status == Status.ERROR) {
            errorList.add(UiBundle.Key.CCVaultSyncSystemWarningConfig.noArgs());
        }
        if(statuses.get(CCVaultServiceType.FIRMWARE).status == Status.ERROR) {
            errorList.add(UiBundle.Key.CCVaultSyncSystemWarningFirmware.noArgs());
        }
        
        if(!errorList.isEmpty()) {
            // The description always receives exactly three arguments; for example, only a
            // firmware error gives [firmware key, "", ""].
            while(errorList.size() < 3) {
                errorList.add("");
            }
            CCVaultSyncSystemWarning warning = new CCVaultSyncSystemWarning(
                    UiBundle.Key.CCVaultSyncSystemWarningDescription.addArgs(errorList.toArray()));
            warning.setIsMarkdown(true);
            logic.addWarning(warning);
        }
    }
    
    private void clearSystemWarningIfRequired() {
        if(isSyncComplete()) {
            // Passes a fresh warning of the same class with a null argument; which stored warning
            // it removes is decided by clearWarning.
            logic.clearWarning(new CCVaultSyncSystemWarning(null));
        }
    }
    
    private boolean isSyncComplete() {
        // UPLOAD is ignored here, so an upload failure neither blocks nor triggers clearing the
        // warning.
        return (statuses.get(CCVaultServiceType.TAGS).status == Status.SYNCED
                && statuses.get(CCVaultServiceType.CONFIGURATION).status == Status.SYNCED
                && statuses.get(CCVaultServiceType.FIRMWARE).status == Status.SYNCED);
    }
    
    /**
     * The lock is held across recomputing and broadcasting, so fireCCVaultStateUpdated runs under
     * the monitor lock and snapshots go out in the order they were computed.
     */
    void fireStatusUpdate() {
        synchronized(this) {
            determineCurrentStatus();

            listeners.fireCCVaultStateUpdated(getVaultState());
        }
    }
    
    /**
     * Busy outranks error, which outranks synced, for both upload and config state; the three
     * non-upload services all fold into the single config state.
     */
    private void determineCurrentStatus() {
        CCVaultConnectionState connectionState;
        if(!isOnline()) {
            // Pending work means any service, UPLOAD included, is not SYNCED.
            if(hasPendingWork()) {
                connectionState = CCVaultConnectionState.OFFLINE_CONNECTION_REQUIRED;
            } else {
                connectionState = CCVaultConnectionState.OFFLINE_IDLE;
            }
        } else {
            connectionState = CCVaultConnectionState.ONLINE;
        }

        CCVaultRecordingUploadState uploadState = CCVaultRecordingUploadState.UPLOAD_SYNCED;
        String uploadError = null;
        CCVaultConfigState configState = CCVaultConfigState.CONFIG_SYNCED;
        String configError = null;
        
        // Determine upload and config state from active uploads, and latest status from services
        for(CCVaultUpload upload : uploads.values()) {
            // Any stage other than Done or Error counts as busy; Error only applies while still
            // SYNCED, so busy is never downgraded. For example, stages [Error, Uploading] end
            // BUSY, as do [Uploading, Error].
            switch(upload.getStage()) {
                default:
                    uploadState = CCVaultRecordingUploadState.UPLOAD_BUSY;
                    break;
                case Done:
                    break;
                case Error:
                    if(uploadState == CCVaultRecordingUploadState.UPLOAD_SYNCED) {
                        uploadState = CCVaultRecordingUploadState.UPLOAD_ERROR;
                    }
                    break;
            }
        }
        
        CCVaultServiceStatus serviceStatus = statuses.get(CCVaultServiceType.UPLOAD);
        if(uploadState == CCVaultRecordingUploadState.UPLOAD_BUSY) {
            // This writes into the stored status, so UPLOAD stays BUSY after the uploads finish
            // until busy, failed or success is called for it again.
            serviceStatus.status = Status.BUSY;
        }
        
        // Errors
        for(CCVaultServiceType type : CCVaultServiceType.values()) {
            serviceStatus = statuses.get(type);
            // An upload in the Error stage gives UPLOAD_ERROR without a message; only a failed
            // UPLOAD service supplies uploadError. With several failed non-upload services, the
            // last in enum order supplies configError.
            if(serviceStatus.status == Status.ERROR) {
                if(type == CCVaultServiceType.UPLOAD) {
                    uploadState = CCVaultRecordingUploadState.UPLOAD_ERROR;
                    uploadError = serviceStatus.lastError.getMessage();
                } else {
                    configState = CCVaultConfigState.CONFIG_ERROR;
                    configError = serviceStatus.lastError.getMessage();					
                }
            }
        }
        
        // Busy takes priority
        for(CCVaultServiceType type : CCVaultServiceType.values()) {
            serviceStatus = statuses.get(type);
            // Busy overrides any error found above and drops its message.
            if(serviceStatus.status == Status.BUSY) {
                if(type == CCVaultServiceType.UPLOAD) {
                    uploadState = CCVaultRecordingUploadState.UPLOAD_BUSY;
                    uploadError = null;
                } else {
                    configState = CCVaultConfigState.CONFIG_BUSY;
                    configError = null;					
                }
            }
        }
        
        vaultState = new CCVaultState()
            .setConnectionState(connectionState)
            .setConfigState(configState, configError)
            .setUploadState(uploadState, uploadError)
            .setSyncTimeStamps(new CCVaultSyncStatus(syncStatus));
    }

    boolean hasPendingWork() {
        for(CCVaultServiceStatus status : statuses.values()) {
            if(status.status != Status.SYNCED) {
                return true;
            }
        }
        return false;
    }
    
    public CCVaultUpload getUpload(String signature) {
        return uploads.get(signature);
    }

    public void setConnectPolicy(boolean connect, boolean autoUploadAtBase) {
        // Remembered so the connected event fires only on an offline-to-online change; calling
        // with true twice fires it once.
        boolean previousConnect = online.get();
        online.set(connect);
        this.autoUploadAtBase.set(autoUploadAtBase);
        // Published before the connected event, so listeners see the new online flag first.
        fireStatusUpdate();
		
        if(connect && !previousConnect) {
            listeners.fireCCVaultConnected();
        }
    }
    
    @Override
    public void ccVaultConnected() {
        logic.ccVaultLogic().refreshTagsAndConfiguration();
    }
    
    public void shutdown() {
        listeners.removeServerListener(this);
    }
}
