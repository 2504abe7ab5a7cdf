/*
 * Exposes the POST endpoints an external agent uses to push a file: create starts an upload in the
 * agent's session, add-asset, tags and bookmarks add to it, and complete or cancel end it. Every
 * call first resolves the agent session by agentId and fails with bad request when there is none.
 * Later calls then find the upload in that session by fileId. Only create and add-asset run the
 * path validator. Asset, tag and bookmark updates need the upload to be a multi-file video upload.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.device.PushUploadFile;
import com.albenex.pss.manager.logic.device.PushUploadMultiFileChunk;
import com.albenex.pss.manager.logic.device.PushUploadMultiFileVideoFile;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddAssetRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddAssetResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddBookmarksRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddTagsRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushBaseRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushChunkUploadAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCompleteResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCreateRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCreateResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class ExternalAgentFilePushResource extends PssSubResource {
    /**
     * Used only by complete, to recognise a file whose upload has already finished and left the
     * session.
     */
    private final VideoFileProvider videoFileProvider;

    protected ExternalAgentFilePushResource(ExternalAgentResource resourceContext,
            VideoFileProvider videoFileProvider) {
        super(resourceContext);
        this.videoFileProvider = videoFileProvider;
    }

    /**
     * Passes the device file name separately from the full file details. A setup failure maps to
     * 500, while input rejected by the validator maps to bad request.
     */
    @Path("create")
    @POST
    public ExternalAgentFilePushCreateResponseAdto create(ExternalAgentFilePushCreateRequestAdto createAdto) {
        ExternalAgentFilePushAdtoValidator.validateCreateRequest(createAdto);
        ExternalAgentSession session = getLogic().deviceLogic().getExternalAgentDeviceManager()
                .getAgentSession(createAdto.agentId);
        if (session == null) {
            throw badRequest("No agent session found for agent " + createAdto.agentId);
        }
        try {
            PushUploadFile uploadSet = session.createPushUpload(createAdto.did, createAdto.file.deviceFile,
                    createAdto.file, createAdto.metadata);
            return new ExternalAgentFilePushCreateResponseAdto(uploadSet);
        } catch (PushUploadFile.PushUploadSetupException e) {
            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Adding an asset yields exactly one chunk for the agent to upload, returned as a one-element
     * list. An update failure maps to 400.
     */
    @Path("add-asset")
    @POST
    public ExternalAgentFilePushAddAssetResponseAdto addAsset(ExternalAgentFilePushAddAssetRequestAdto addAdto) {
        ExternalAgentFilePushAdtoValidator.validateAddAssetRequest(addAdto);
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();
        ExternalAgentSession session = deviceManager.getAgentSession(addAdto.agentId);
        if (session == null) {
            throw badRequest("No agent session found for agent " + addAdto.agentId);
        }

        PushUploadMultiFileVideoFile pushUpload = fetchPushUploadVideoFile(session, addAdto.fileId);
        try {
            PushUploadMultiFileChunk chunk = pushUpload.addAsset(addAdto.asset, addAdto.digest);
            ExternalAgentFilePushChunkUploadAdto chunkAdto = new ExternalAgentFilePushChunkUploadAdto(chunk);
            ExternalAgentFilePushAddAssetResponseAdto response = new ExternalAgentFilePushAddAssetResponseAdto();
            response.chunks = List.of(chunkAdto);
            return response;
        } catch (PushUploadFile.PushUploadUpdateException e) {
            throw new WebApplicationException("Error while adding asset to push upload", e,
                    Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Tags and bookmarks skip the path validator and share updatePushUpload. Tags are added, while
     * bookmarks are replaced through setBookmarks.
     */
    @Path("tags")
    @POST
    public void addTags(ExternalAgentFilePushAddTagsRequestAdto tagsAdto) {
        updatePushUpload(tagsAdto.agentId, tagsAdto.fileId, "adding tags to",
                pushUpload -> pushUpload.addTags(tagsAdto.tags));
    }

    @Path("bookmarks")
    @POST
    public void addBookmarks(ExternalAgentFilePushAddBookmarksRequestAdto bookmarksAdto) {
        updatePushUpload(bookmarksAdto.agentId, bookmarksAdto.fileId, "adding bookmarks to",
                pushUpload -> pushUpload.setBookmarks(bookmarksAdto.bookmarks));
    }

    /**
     * Resolves the session and video upload the same way addAsset does, then runs the updater. Its
     * checked failure maps to 400 with the action text inserted, e.g. "Error while adding tags to
     * push upload".
     */
    private void updatePushUpload(String agentId, String fileId, String action, PushUploadUpdater updater) {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();
        ExternalAgentSession session = deviceManager.getAgentSession(agentId);
        if (session == null) {
            throw badRequest("No agent session found for agent " + agentId);
        }

        PushUploadMultiFileVideoFile pushUpload = fetchPushUploadVideoFile(session, fileId);
        try {
            updater.update(pushUpload);
        } catch (PushUploadFile.PushUploadUpdateException e) {
            throw new WebApplicationException("Error while " + action + " push upload", e,
                    Response.Status.BAD_REQUEST);
        }
    }

    /**
     * An upload still in the session goes to the push upload manager along with a callback that
     * removes it from the session. Otherwise, a stored video for this device and file ID whose
     * content is okay counts as complete, so a repeated complete after removal still reports
     * success.
     */
    @Path("complete")
    @POST
    public ExternalAgentFilePushCompleteResponseAdto complete(ExternalAgentFilePushBaseRequestAdto completeAdto) {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();
        ExternalAgentSession session = deviceManager.getAgentSession(completeAdto.agentId);
        if (session == null) {
            throw badRequest("No agent session found for agent " + completeAdto.agentId);
        }

        PushUploadFile pushUpload = session.getPushUpload(completeAdto.fileId);
        if (pushUpload != null) {
            boolean done = deviceManager.getPushUploadManager().tryCompletePushUpload(session,
                    getAuditSession(), pushUpload, completeAdto.did, completeAdto.fileId,
                    () -> session.removePushUpload(completeAdto.fileId));
            return ExternalAgentFilePushCompleteResponseAdto.create(done);
        }

        VideoFile completedVideo = videoFileProvider.getVideoFileByDeviceAndName(completeAdto.did,
                completeAdto.fileId);
        if (completedVideo != null && completedVideo.isContentOkay()) {
            return ExternalAgentFilePushCompleteResponseAdto.create(true);
        }
        // Neither an ongoing upload nor a finished video exists for this device and file ID.
        throw badRequest("Unknown file ID " + completeAdto.fileId);
    }

    @Path("cancel")
    @POST
    public void cancel(ExternalAgentFilePushBaseRequestAdto cancelAdto) {
        ExternalAgentDeviceManager deviceManager = getLogic().deviceLogic().getExternalAgentDeviceManager();
        ExternalAgentSession session = deviceManager.getAgentSession(cancelAdto.agentId);
        if (session == null) {
            throw badRequest("No agent session found for agent " + cancelAdto.agentId);
        }

        // The lookup throws when nothing is ongoing, so cancelling an unknown or already removed
        // file gives bad request. Removal from the session comes before tearDown, so later calls
        // for this file ID no longer find it.
        PushUploadFile pushUpload = fetchPushUpload(session, cancelAdto.fileId);
        session.removePushUpload(cancelAdto.fileId);
        pushUpload.tearDown("device request", null);
    }

    /**
     * Unlike fetchPushUploadVideoFile, accepts any upload type, since cancel applies to every
     * upload.
     */
    private PushUploadFile fetchPushUpload(ExternalAgentSession session, String fileId) {
        PushUploadFile pushUpload = session.getPushUpload(fileId);
        if (pushUpload == null) {
            throw badRequest("No ongoing file upload for file " + fileId);
        }
        return pushUpload;
    }

    /**
     * Rejects other PushUploadFile types, because only the multi-file video type offers addAsset,
     * addTags and setBookmarks.
     */
    private PushUploadMultiFileVideoFile fetchPushUploadVideoFile(ExternalAgentSession session, String fileId) {
        PushUploadFile pushUpload = session.getPushUpload(fileId);
        if (pushUpload == null) {
            throw badRequest("No ongoing file upload for file " + fileId);
        }
        if (!(pushUpload instanceof PushUploadMultiFileVideoFile)) {
            throw badRequest("Ongoing file upload " + fileId + " is not for a video file");
        }
        return (PushUploadMultiFileVideoFile) pushUpload;
    }

    /**
     * Used instead of Consumer so the lambdas may throw the checked PushUploadUpdateException,
     * which updatePushUpload turns into a 400 response.
     */
    private interface PushUploadUpdater {
        void update(PushUploadMultiFileVideoFile pushUpload) throws PushUploadFile.PushUploadUpdateException;
    }
}
