/*
 * Mutable status of one service, starting SYNCED; setError also stores the cause, which setBusy
 * and setSynced leave in place.
 */
package com.albenex.pss.manager.logic.ccvault.monitor;

public class CCVaultServiceStatus {
    public Status status = Status.SYNCED;  
    public Throwable lastError;
    
    public void setError(Throwable cause) {
        lastError = cause;
        status = Status.ERROR;
    }
    
    public void setBusy() {
        status = Status.BUSY;
    }
    
    public void setSynced() {
        status = Status.SYNCED;
    }
}
