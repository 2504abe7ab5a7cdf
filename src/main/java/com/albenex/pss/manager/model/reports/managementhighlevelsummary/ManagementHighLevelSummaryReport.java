package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The figures of the management high-level summary: cameras and agents and how many were active,
 * recording hours and sizes (MB) for the month, storage change and saturation, and the shares
 * (percent) of videos exported by purpose and by age.
 */
@Getter
@Setter
public class ManagementHighLevelSummaryReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private long numberOfCameras;
	private double percentageActiveCameras;
	private long numberOfAgents;
	private double percentageActiveAgents;

	private double totalDurationOfRecordings;
	private double averageVideoRecordingTime;
	private double averageVideoSizeMb;
	private double totalVideoSizeMonthMb;
	private double totalVideoDeletedSizeMonthMb;
	private double changeInStorageOccupancyMonthMb;
	private double percentageChangeInStorageOccupancy;
	private double diskSaturationPercentage;

	private double percentageVideosExportedForLegal;
	private double percentageVideosExportedForAdmin;
	private double percentageVideosExportedForEducation;

	private double percentageVideosExportedAfter1Month;
	private double percentageVideosExportedAfter2Months;
	private double percentageVideosExportedAfter3Months;
	private double percentageVideosExportedAfter4Months;
	private double percentageVideosExportedAfter5Months;
	private double percentageVideosExportedAfter6Months;
}
