/*
 * Describes one file attached to an incident. On output it holds the attached file's id and
 * original name, plus a delete permission given by the caller. On input the nullable deleted flag
 * marks an attachment for removal.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.IncidentAttachment;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a file attachment associated with an incident.")
public class IncidentAttachmentAdto {

    @Schema(description = "Unique identifier.")
    public Long id;

    @Schema(description = "File name of the attachment. Ignored when posting and putting.")
    public String fileName;

    @Schema(description = "Used to delete an existing attachment. Only set when posting or putting.")
    public Boolean deleted;

    @Schema(description = "Can the attachment be deleted.")
    public Boolean canDelete;

    @SuppressWarnings("unused")
    public IncidentAttachmentAdto() {
    }

    public IncidentAttachmentAdto(IncidentAttachment ia, boolean canDelete) {
        // The id is taken from the attached file, not from the IncidentAttachment itself.
        this.id = ia.getAttachedFile().getId();
        this.fileName = ia.getAttachedFile().getOriginalFileName();
        this.canDelete = canDelete;
    }

    public boolean isDeleted() {
        // A missing flag counts as not deleted, so clients may leave it out.
        return deleted == null ? false : deleted;
    }
}
