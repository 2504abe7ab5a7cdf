package com.albenex.pss.manager.model.reports.management;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The totals of the management report over its period: recordings and media items (counts,
 * lengths in ticks, sizes in bytes and averages), incidents, exports, active operators and
 * devices, and counts of notable audit events.
 */
@Getter
@Setter
public class ManagementReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private int totalNumberOfVideos;
	private long totalLengthOfVideos;
	private int averageVideoLength;
	private long totalStorageSizeOfVideos;

	private int numberOfRecordings;
	private long lengthOfRecordings;
	private long averageRecordingDuration;
	private long totalRecordingStorageSize;
	private long averageRecordingSize;

	private int numberOfIncidents;
	private int numberOfExportJobs;
	private int numberOfActiveDeviceOperators;
	private int numberOfActiveDevices;

	private int numberOfVideoFailsQualityTest;
	private int numberOfDeviceKeyExport;
	private int numberOfPartialDownload;
	private int numberOfFootageDeletionRequests;
	private int numberOfFileDeletedByPolicy;
}
