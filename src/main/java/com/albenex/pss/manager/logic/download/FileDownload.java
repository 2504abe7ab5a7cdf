package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadKey;
import com.albenex.pss.manager.model.download.DownloadState;

import java.util.Date;

/**
 * Read-only view of one file transfer from a device; getRemoteFilename gives the path on the
 * camera, getLocalFilename the stored copy.
 */
public interface FileDownload
{
	DownloadKey getDownloadKey();

	String getDeviceName();

	boolean isMedia();

	VideoFile getMediaFile();

	Date getStartTime();

	Date getEndTime();

	DownloadStatus getStatus();

	String getLocalFilename();

	/** * Return the path to the target file on the camera/ * @return Remote filename stem, e.g. "stuff/foo.jpg" */
	String getRemoteFilename();

	String getDid();

	DownloadState getState();

	boolean isConnectionFailed();

	boolean isTerminated();

	boolean isComplete();

	boolean isCancelled();

}
