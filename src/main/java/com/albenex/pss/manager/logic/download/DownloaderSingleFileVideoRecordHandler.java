/*
 * Single-file form of the base video record handler: its download node is one exclusive file store
 * file, which it locks for the device file. It also builds the DownloadTaskDto that describes the
 * transfer into that file. initDeviceFile fetches or creates the video record by local filename,
 * and lockDownloadNode must run before getDownloadTask, which dereferences the locked file.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;

import java.util.Date;

public class DownloaderSingleFileVideoRecordHandler extends DownloaderBaseVideoRecordHandler implements DownloaderSingleFileRecordHandler {

    /**
     * Set by lockDownloadNode or setDownloadNode; null until then.
     */
    protected ExclusiveFileStoreFile downloadFile;

    public DownloaderSingleFileVideoRecordHandler(Logic logic, DeviceController deviceController,
                                                  String localFilename, String remoteFilename, long fileSize,
                                                  Date mtime, PssFileType fileType, GeoFixEntry.GeoLocationSource locationSource,
                                                  TimeRangeFilter gpsFilter, boolean preferExistingVideoStartTime,
                                                  GeoLocation importLocation) {
        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource,
                gpsFilter, preferExistingVideoStartTime, importLocation);
    }

    @Override
    public DownloadTaskDto getDownloadTask() {
        return new DownloadTaskDto(deviceController.getDid(), fileType, downloadFile.toExclusiveRef(), fileSize,
                videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(), localFilename, System.currentTimeMillis(),
                locationSource, gpsFilter, true, PipeOperationMode.MANAGED);
    }

    @Override
    protected void initDeviceFile() {
        VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);
        videoFile = videoFileUpdater.saveOrGetByLocalFileName(getDevice(), localFilename, false);
    }

    @Override
    protected void lockDownloadNode() throws FileStoreLockException {
        downloadFile = logic.getExclusiveFileStoreFile(getDeviceFile());
    }

    @Override
    protected ExclusiveFileStoreNode getDownloadNode() {
        return downloadFile;
    }

    @Override
    protected void setDownloadNode(ExclusiveFileStoreNode node) {
        downloadFile = (ExclusiveFileStoreFile)node;
    }
}
