package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.util.Log;

/**
 * A deletion thread task that deletes the attached files no longer needed (unattached, attached to
 * old deleted incidents or to deleted device images) under the current deletion policy, in one go.
 */
public class BackgroundAttachedFilesPurger implements DeletionThread.BackgroundPurgeTask {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    public BackgroundAttachedFilesPurger(Logic logic) {
        this.logic = logic;
    }

    @Override
    public boolean purge(long timeLimit) throws InterruptedException {
        LOG.info("Purging unused attached files");
        DeletionThreadFailWarning warning = logic.cleanupUnusedAttachments(
                logic.settingsLogic().getSettings().getDeletionPolicy(), AuditSession.SYSTEM);
        if (warning != null) {
            logic.addWarning(warning);
        }
        return true;
    }
}
