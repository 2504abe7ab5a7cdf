/*
 * A Spring component that holds Logic and the lock owner, so callers can build a DeleteVideosTask
 * from just the videos and an audit session.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeleteVideosTask;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.lock.LockOwner;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class DeleteVideosTaskFactory {

    private final Logic logic;
    private final LockOwner lockOwner;

    public DeleteVideosTaskFactory(Logic logic, LockOwner lockOwner) {
        this.logic = logic;
        this.lockOwner = lockOwner;
    }

    /**
     * Each call builds a new task, sharing the same logic and lock owner.
     */
    public DeleteVideosTask create(Collection<VideoFile> videoFiles, AuditSession auditSession) {
        return new DeleteVideosTask(logic, videoFiles, auditSession, lockOwner);
    }
}
