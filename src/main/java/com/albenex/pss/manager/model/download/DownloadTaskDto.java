package com.albenex.pss.manager.model.download;

import java.util.Date;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.GeoFixEntry;

/**
 * One file to be written by a download pipe: the device, the file type, the file store target (an exclusive
 * file reference, see ExclusiveFileStoreFile.toExclusiveRef), its expected length and recording times, the local
 * file name, and how the pipe treats GPS and digests. A plain value object: it travels to grid workers in
 * grid messages.
 */
public class DownloadTaskDto {

	private String did;
	private PssFileType fileType;
	private String fileToken;
	private long length;
	private Date startTime;
	private Date endTime;
	private String localFilename;
	private long creationTime;
	private GeoFixEntry.GeoLocationSource locationSource;
	private TimeRangeFilter gpsFilter;
	private boolean computeInputDigest;
	private PipeOperationMode pipeOperationMode;

	protected DownloadTaskDto() {
	}

	public DownloadTaskDto(String did, PssFileType fileType, String fileToken, long length, Date startTime, Date endTime,
			String localFilename, long creationTime, GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter,
			boolean computeInputDigest, PipeOperationMode pipeOperationMode) {
		this.did = did;
		this.fileType = fileType;
		this.fileToken = fileToken;
		this.length = length;
		this.startTime = startTime;
		this.endTime = endTime;
		this.localFilename = localFilename;
		this.creationTime = creationTime;
		this.locationSource = locationSource;
		this.gpsFilter = gpsFilter;
		this.computeInputDigest = computeInputDigest;
		this.pipeOperationMode = pipeOperationMode;
	}

	public String getDid() {
		return did;
	}

	public PssFileType getFileType() {
		return fileType;
	}

	public String getFileToken() {
		return fileToken;
	}

	public long getLength() {
		return length;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getLocalFilename() {
		return localFilename;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public GeoFixEntry.GeoLocationSource getLocationSource() {
		return locationSource;
	}

	public TimeRangeFilter getGpsFilter() {
		return gpsFilter;
	}

	public boolean getComputeInputDigest() {
		return computeInputDigest;
	}

	public PipeOperationMode getPipeOperationMode() {
		return pipeOperationMode;
	}

	@Override
	public String toString() {
		return "DownloadTaskDto[" + did + " " + localFilename + " " + length + " " + pipeOperationMode + "]";
	}
}
