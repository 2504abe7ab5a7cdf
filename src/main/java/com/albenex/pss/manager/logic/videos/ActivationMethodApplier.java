/*
 * Sets the activation method on videos named by a batch of audit entries. Each entry that names a
 * video is mapped by ActivationMethodMapper, the result is collected per video urn, and the
 * matching videos are then loaded in one lookup and updated.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.db.dao.VideoFileDao;
import com.albenex.pss.manager.model.ActivationMethod;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivationMethodApplier {

    private final VideoFileDao videoFileDao;

    public ActivationMethodApplier(VideoFileDao videoFileDao) {
        this.videoFileDao = videoFileDao;
    }

    public void apply(Collection<AuditEntry> entries) {
        Map<String, ActivationMethod> activationMethodsByUrn = new HashMap<>();
        for (AuditEntry entry : entries) {
            if (entry.getAffectedVideoFileUrn() != null) {
                ActivationMethod activationMethod = ActivationMethodMapper.getActivationMethod(entry);
                if (activationMethod != null) {
                    // A later mapped entry overwrites an earlier one, so REMOTE_ACTIVATION then
                    // ROUTINE_RECORDING for one urn ends as ROUTINE_RECORDING.
                    activationMethodsByUrn.put(entry.getAffectedVideoFileUrn(), activationMethod);
                }
                else {
                    // OTHERS only fills an empty slot, so an unmapped entry never replaces a
                    // mapped one whichever order they come in.
                    activationMethodsByUrn.putIfAbsent(entry.getAffectedVideoFileUrn(), ActivationMethod.OTHERS);
                }
            }
        }
        // Skips the database lookup when no entry named a video.
        if (!activationMethodsByUrn.isEmpty()) {
            List<VideoFile> videos = videoFileDao.getByUrns(activationMethodsByUrn.keySet());
            for (VideoFile vf : videos) {
                vf.setActivationMethod(activationMethodsByUrn.get(vf.getUrn()));
            }
        }
    }
}
