/*
 * Delivers backup status changes to a feed subscriber, keeping at most one pending status. The
 * backup listener callback overwrites that slot and triggers the feed, and createEvent takes the
 * slot and clears it, so several updates between two reads collapse into the latest one. The
 * constructor seeds the slot with the current backup thread status, so the first event reports the
 * present state.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;

class BackupStatusSubscription extends FeedLogicSubscription implements PssServerListener.BackupStatusListener {

    private BackupStatusAdto status;

    public BackupStatusSubscription(CreateToken token, FeedController feed, Logic logic) {
        super(token, feed);
        this.status = logic.backupsLogic().getBackupThreadStatus();
    }

    @Override
    public FeedEventAdto createEvent() {
        // Both the read-and-clear here and the write in backupStatusUpdated lock this object, so
        // an update arriving during a read is neither lost nor sent twice.
        synchronized (this) {
            if (status != null) {
                BackupStatusAdto s = status;
                status = null;
                return new FeedEventAdto.BackupStatus(s);
            }
        }
        // A null return means no status is waiting, for example after the pending one was already
        // sent.
        return null;
    }

    @Override
    public void backupStatusUpdated(BackupStatusAdto status) {
        synchronized (this) {
            this.status = status;
        }
        // The feed is triggered outside the lock, so the feed can call createEvent without waiting
        // on this thread.
        triggerEvent();
    }
}
