/*
 * Supplies the playback clip for one video channel of one IVR recording. It looks up the recording
 * and the channel by id and resolves the channel to its device. It keeps only that device's
 * intact, undeleted video files, groups them into clip buffers and combines them into a
 * fixed-length clip spanning the recording's video start and end. Snapshot and add-to-clip checks
 * are waived, so access rests on the class-level IVR_INCAR requirement.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.ivr.IvrLogic;
import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.IVR_INCAR)
public class IvrRecordingChannelResource extends PlayableResource {


    /**
     * Ids come from the request path and are only checked against the logic when a clip is
     * requested.
     */
    private long ivrRecordingId;
    private int channelId;


    public IvrRecordingChannelResource(PssResourceContext ctxt, AuditLogger auditLogger, long ivrRecordingId, int channelId) {
        super(ctxt, auditLogger);
        this.ivrRecordingId = ivrRecordingId;
        this.channelId = channelId;
    }


    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayableResource.PlayAction action, boolean unredact,
            Integer audioStreamIndex, Integer videoStreamIndex) {

        IvrLogic ivrLogic = this.getLogic().ivrLogic();
        IvrRecordingController recording = ivrLogic.getRecordingsManager().getRecording(ivrRecordingId);
        // A missing recording or channel yields 404 before any video files are touched.
        if(recording == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Recording does not exist").build());
        }
        LocalVideoChannel channel = ivrLogic.getChannel(channelId);
        if(channel == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Channel does not exist").build());
        }
        Device device = ivrLogic.getChannelDeviceController(channel).getDevice();
        // Files sharing a recording identifier form one clip buffer. A file with no identifier
        // gets a random UUID, so it becomes a clip of its own. For example, files A and B with
        // identifier X plus file C with none give two clips, {A,B} and {C}, which are then ordered
        // by clip start.
        List<VideoFileClipBuffer> vmRecordings = recording.getVideoFiles().stream()
                .filter(v -> ObjectUtil.areEqual(v.getDevice(), device)
                            && v.isContentOkay()
                            && v.getDeletionTimeStamp() == null
                        ).collect(Collectors.groupingBy(v -> ObjectUtil.orElse(v.getRecordingIdentifier(), UUID.randomUUID())))
                .entrySet().stream().map(e -> VideoFileClipBuffer.of(e.getValue()))
                .sorted((c1, c2) -> DateUtil.compare(c1.getClipStart(), c2.getClipStart()))
                .collect(Collectors.toList());

        PlayableResource.PlaybackClipInfo pci = new PlaybackClipInfo();
        // The combined clip always covers the recording's full video span, even where the selected
        // files leave gaps.
        pci.savedClip = VideoFileClipBuffer.makeFixedLengthCombinedClip(
                Date.from(recording.getVideoStartTimeStamp()),
                Date.from(recording.getVideoEndTimeStamp()),
                vmRecordings);

        // Users can take clips from this recording without the separate add-to-clip permission.
        pci.requireAddToClipPermission = false;

        return pci;
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile targetVm, double pctOffset, boolean isExtended, boolean isUnredacted) {
        // Snapshots never fail a permission check here.
        return true;
    }
}
