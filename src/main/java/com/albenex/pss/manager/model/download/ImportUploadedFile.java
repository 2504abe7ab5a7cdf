/*
 * Imports a file that was uploaded for import, reading it from an input stream handed in at
 * construction. The same name serves as local and remote filename, with no modification time,
 * deleter or batch. The location comes from the caller and is tagged as an import source, and
 * completion is audited under the uploader's session as an import rather than a download. The
 * stream is neither opened nor closed here, and the transfer cannot resume.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;

public class ImportUploadedFile extends DownloadImpl {

    private InputStream inputStream;
    private AuditSession auditSession;
    private GeoLocation location;

    public ImportUploadedFile(Logic logic, Device device, DeviceController deviceController, String localFilename,
            PssFileType fileType,
            InputStream instr, long size, Progress totalProgress, DownloadInitiator listener,
            AuditSession auditSession,
            GeoLocation location, TimeRangeFilter gpsFilter) {
        // No mtime, deleter or download batch is supplied, unlike the network and agent downloads.
        super(logic, device, deviceController, false, false, fileType, localFilename, localFilename, size,
                null, totalProgress, listener, null, gpsFilter, null);
        this.auditSession = auditSession;
        this.inputStream = instr;
        this.location = location;
    }

    @Override
    protected GeoLocation getGeoLocation() {
        return this.location;
    }

    @Override
    protected GeoFixEntry.GeoLocationSource getGeoLocationSource() {
        return GeoFixEntry.GeoLocationSource.IMPORT;
    }

    @Override
    public void initialiseDownload() throws IOException {
        /* Do nothing. */
    }

    @Override
    public void finalizeDownload() {
        /* Do nothing. */
    }

    @Override
    public boolean canResume() {
        return false;
    }

    @Override
    public void setResumePoint(long resumePoint) {
        // A resume point of zero is accepted as a fresh start; any other offset throws, in line
        // with canResume returning false.
        if (resumePoint != 0) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public int getContentLength() {
        // The stream carries no length, so -1 is returned; the expected size was given to the base
        // class instead.
        return -1;
    }

    @Override
    protected AuditEntry getAuditEntry(long bytesWrittenToStorage) {
        return AuditLog.videoEvent(AuditEntry.EventType.IMPORT_FILE_IMPORTED,
                this.auditSession, null, device,
                "Video import complete: " + remoteFilename + " (size: " + bytesWrittenToStorage + ")");
    }

    @Override
    protected boolean isUsbAttached() {
        return false;
    }

    @Override
    public String getTypeDesc() {
        return "Web import";
    }

    @Override
    public AuditLocation getDownloadLocation() {
        return AuditLocation.LOCAL;
    }

}
