/*
 * Callback that an upload invokes from setStage, passing itself.
 */
package com.albenex.pss.manager.logic.ccvault.monitor;

public interface StatusChangeListener {
    public void changed(CCVaultUpload upload);
}
