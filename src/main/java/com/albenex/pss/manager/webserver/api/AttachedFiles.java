/*
 * Static helpers that register attachment uploads and track them in the HTTP session.
 * createAttachedFile checks the upload metadata and saves an AttachedFile record, plus chunk
 * records for chunked uploads, then commits. It stores an AttachedFileWithMetadata entry keyed by
 * file id in a map held under one session attribute. Later calls look that entry up to show the
 * attachment belongs to the current session. getAttachedFileWithMetadata removes the entry, so
 * each registered file can be claimed only once. When there is no session or no map, readers get a
 * new empty map, so lookups find nothing and writes through such a map are lost.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentUploadFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileChunkedFileInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileWithMetadata;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AttachedFiles {
    /**
     * Session attribute name under which the per-session map from attachment id to metadata is
     * kept.
     */
    private static final String ATTACHED_FILE_METADATA = "pssAttachedFileMetadata";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AttachedFiles() {}

    /**
     * Create an attached file in the database.
     *
     * @return the supplied attachment upload metadata ADTO with the PSS-assigned ID added to it
     */
    public static AttachedFileUploadMetadataAdto createAttachedFile(AttachedFileUploadMetadataAdto data,
                                                                    HttpServletRequest request,
                                                                    Logic logic,
                                                                    AttachedFile.AttachmentType attachmentType) {
        if (data == null) {
            throw PssResource.noData();
        }
        if (StringUtil.isEmpty(data.fileName)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No file name").build());
        }
        // Example: with a maximum of 100 a size of 150 is rejected with the maximum as the message
        // argument, and a size of exactly 100 passes.
        long size = data.size;
        long maxAttachmentSize = logic.getInitSettings().getMaxAttachmentSize();
        if (size > maxAttachmentSize) {
            throw new PssWebApplicationException("errorAttachmentTooBig", maxAttachmentSize);
        }
        // A chunked upload must carry its SHA-256 checksum, which is passed to createFile below.
        if (data.chunked && StringUtil.isEmpty(data.chunkSha256)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Chunked upload requires checksum").build());
        }

        // Nothing is stored unless ctxt.commit() is reached, so any exception thrown inside this
        // block leaves no committed record.
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            AttachedFile file = new AttachedFile(FileUtil.sanitizeFilename(data.fileName), attachmentType);
            // Checked before save, so a full store leaves no record behind.
            if (!logic.isSpaceAvailableForAttachment(file, size)) {
                throw new PssWebApplicationException("errorAttachmentNoSpace");
            }
            // Saved first, so the file has an id and can be given to the chunk logic as the parent
            // of the chunk files.
            ctxt.db.attachedFiles.save(file);
            if (data.chunked) {
                try {
                    ChunkedAttachmentUploadFile chunkInfo = logic.attachmentUploadLogic().createFile(data.chunkSha256, size, file);
                    // Each chunk's own attached file is registered in the session too, so chunks
                    // can later be claimed like the main file.
                    chunkInfo.getChunks().forEach(chunk -> setAttachedFileMetadata(request, chunk.getChunkAttachedFile().getId(), new AttachedFileWithMetadata(chunk.getChunkAttachedFile())));
                    data.chunkInfo = AttachedFileChunkedFileInfoAdto.from(chunkInfo);
                } catch (Exception e) {
                    // Any failure in creating the chunk files becomes a 400 carrying the exception
                    // message, and the commit below is skipped.
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Failed to create chunked upload file: " + e.getMessage()).build());
                }
            }
            // The id and the session entry are set only after a successful commit, so a failed
            // upload leaves no entry in the session.
            ctxt.commit();
            data.id = file.getId();
            setAttachedFileMetadata(request, file.getId(), new AttachedFileWithMetadata(file));
            return data;
        }
    }

    public static AttachedFile getUploadedAttachedFile(HttpServletRequest request, long fileId) {
        // This lookup removes the entry, so a file that is not yet uploaded is still consumed and
        // a second call for the same id fails with the ownership error.
        AttachedFileWithMetadata attachedFileWithMetadata = getAttachedFileWithMetadata(request, fileId);
        if (attachedFileWithMetadata == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Attachment does not belong to logged in session").build());
        }
        AttachedFile af = attachedFileWithMetadata.getAttachedFile();
        if (!af.isUploaded()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Attachment has not been uploaded").build());
        }
        return af;
    }

    /**
     * Gets the full attached file metadata from the HTTP session held in the request, removing it from the session.
     *
     * @return the attached file metadata, or null if the session holds none for that ID
     */
    public static AttachedFileWithMetadata getAttachedFileWithMetadata(HttpServletRequest request, long attachmentId) {
        // Passing false never creates a session; remove both returns and consumes the entry, and
        // gives null when the id is absent.
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(request, false);
        return data.remove(attachmentId);
    }

    public static boolean hasAttachedFile(HttpServletRequest req, long attachmentId) {
        // Unlike getAttachedFileWithMetadata this only checks and leaves the entry in place.
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(req, false);
        return data.get(attachmentId) != null;
    }

    public static boolean hasAttachedFile(HttpSession session, long attachmentId) {
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithSession(session, false);
        return data.get(attachmentId) != null;
    }

    /**
     * Sets the attached file metadata to be stored in the HTTP session held in the request.
     */
    public static void setAttachedFileMetadata(HttpServletRequest request, long attachmentId, AttachedFileWithMetadata attachedFileWithMetadata) {
        // Passing true creates the session and the map if needed, so the entry survives to later
        // requests.
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithRequest(request, true);
        data.put(attachmentId, attachedFileWithMetadata);
    }

    public static void setAttachedFileMetadata(HttpSession session, long attachmentId, AttachedFileWithMetadata attachedFileWithMetadata) {
        // A null session gets a throwaway map, so the entry is silently lost.
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadata(session, true);
        data.put(attachmentId, attachedFileWithMetadata);
    }

    /**
     * Updates the existing attached file metadata to be stored in the HTTP session, using the supplied updater.
     *
     * @param session the HTTP session, which can be null
     */
    public static void updateAttachedFileMetadata(HttpSession session, long attachmentId, Consumer<AttachedFileWithMetadata> updater) {
        // When no entry exists the updater receives null and must cope with it.
        Map<Long, AttachedFileWithMetadata> data = getAttachedFileMetadataWithSession(session, false);
        updater.accept(data.get(attachmentId));
    }

    private static Map<Long, AttachedFileWithMetadata> getAttachedFileMetadataWithRequest(HttpServletRequest request, boolean create) {
        // With create false getSession returns null when there is no session, which
        // getAttachedFileMetadata turns into an empty map.
        HttpSession session = request.getSession(create);
        return getAttachedFileMetadataWithSession(session, create);
    }

    private static Map<Long, AttachedFileWithMetadata> getAttachedFileMetadataWithSession(HttpSession session, boolean create) {
        return getAttachedFileMetadata(session, create);
    }

    /**
     * Returns the stored map itself when one exists, so puts and removes on it change the session;
     * a newly made map is stored only when create is true.
     */
    private static Map<Long, AttachedFileWithMetadata> getAttachedFileMetadata(HttpSession session, boolean create) {
        if (session == null) {
            return new HashMap<>();
        }
        @SuppressWarnings("unchecked")
        Map<Long, AttachedFileWithMetadata> data = (Map<Long, AttachedFileWithMetadata>) session.getAttribute(ATTACHED_FILE_METADATA);
        if (data == null && create) {
            data = new HashMap<>();
            session.setAttribute(ATTACHED_FILE_METADATA, data);
        }
        // Callers never get null, so a missing map behaves like an empty one.
        return data == null ? new HashMap<>() : data;
    }
}
