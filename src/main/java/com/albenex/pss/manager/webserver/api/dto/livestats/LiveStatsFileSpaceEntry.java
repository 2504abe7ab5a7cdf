/*
 * Storage figures for one file space in the live statistics feed: where the space sits, its byte
 * capacity, the bytes used split by kind of content, and its configured state and checked status.
 * LiveStatsEntryAdto copies its fileSpaces list through the copy constructor here, so each copied
 * entry owns fresh objects.
 */
package com.albenex.pss.manager.webserver.api.dto.livestats;

import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;

import io.swagger.v3.oas.annotations.media.Schema;

public class LiveStatsFileSpaceEntry {
    @Schema(description = "Unique database identifier for the file space.")
    public long id;
    @Schema(description = "Name for the file space, derived from the category name.")
    public String name;
    @Schema(description = "Category for the file space.")
    public Filesystem.FileSpaceCategory category;
    @Schema(description = "Path the file space is located at. Applicable for both file storage and object storage")
    public String path;

    @Schema(description = "Name of the file container this file space is located in.")
    public String containerName;
    @Schema(description = "Type of the file container this file space is located in.")
    public FileContainer.FileContainerType containerType;

    /**
     * The byte counters below are separate fields, and nothing here adds them up or checks them
     * against maxBytes.
     */
    @Schema(description = "Maximum number of bytes this file space can hold.")
    public long maxBytes;
    @Schema(description = "Number of bytes of evidential footage (footage which is part of an incident) stored in this file space.")
    public long evidenceBytes;
    @Schema(description = "Number of bytes of non-evidential footage (footage which is not part of an incident) stored in this file space.")
    public long waterfallBytes;
    @Schema(description = "Number of bytes of exported footage stored in this file space.")
    public long exportJobBytes;
    @Schema(description = "Number of bytes of reports stored in this file space.")
    public long reportJobBytes;
    @Schema(description = "Number of bytes of back-ups stored in this file space.")
    public long backupBytes;
    @Schema(description = "Number of bytes of attachments stored in this file space eg. firmware images, theme resources, help files, chunked uploads.")
    public long attachmentBytes;
    @Schema(description = "Number of bytes of other data stored in this file space eg. device log files.")
    public long otherBytes;

    /**
     * state is the setting a user chose, status is what the system reports, and statusDetail
     * carries text when validation fails.
     */
    @Schema(description = "User configured state the file space is currently in.")
    public FileSpaceAdto.FileSpaceState state;
    @Schema(description = "Status of the file space.")
    public FileSpaceStatus status;
    @Schema(description = "Detailed description of the file space status is has failed validation.")
    public String statusDetail;

    /**
     * Leaves every field at its Java default, with numbers at zero and object fields null.
     */
    public LiveStatsFileSpaceEntry() {
    }

    /**
     * Copies all seventeen fields one at a time, so a field added to the class must also be added
     * here or LiveStatsEntryAdto copies will lose it. Reference fields point at the same objects
     * as in fs, and a null fs throws NullPointerException on the first read.
     */
    public LiveStatsFileSpaceEntry(LiveStatsFileSpaceEntry fs) {
        this.id = fs.id;
        this.name = fs.name;
        this.category = fs.category;
        this.path = fs.path;
        this.containerName = fs.containerName;
        this.containerType = fs.containerType;

        this.maxBytes = fs.maxBytes;
        this.evidenceBytes = fs.evidenceBytes;
        this.waterfallBytes = fs.waterfallBytes;
        this.reportJobBytes = fs.reportJobBytes;
        this.exportJobBytes = fs.exportJobBytes;
        this.backupBytes = fs.backupBytes;
        this.attachmentBytes = fs.attachmentBytes;
        this.otherBytes = fs.otherBytes;

        this.state = fs.state;
        this.status = fs.status;
        this.statusDetail = fs.statusDetail;
    }
}
