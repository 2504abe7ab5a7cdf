/*
 * Declares the contract for a monitor warning: an identifier, a code and a level from the two
 * nested enums, a read flag, raise and last-reported dates, a title and a description as
 * message-format arguments, suggestions, a log, a resolved flag, a markdown flag and a semantic
 * key. The interface extends Serializable, so every implementation must keep its state
 * serializable.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface Warning extends Serializable {

	public long getId();

	public void setId(long id);

	public WarningCode getWarningCode();

	public WarningLevel getWarningLevel();

	public boolean isRead();

	public void setRead(boolean read);

	/**
	 * Only the last-reported date has a setter here; the raise date can be read but not changed
	 * through this interface.
	 */
	public Date getRaiseDate();

	public Date getLastReportedDate();

	public void setLastReportedDate(Date lastReported);

	public UiBundle.MessageFormatArgs getTitle();

	public UiBundle.MessageFormatArgs getDescription();

	public List<String> getSuggestions();

	String getLog();

	boolean isNowResolved();

	public boolean isMarkdown();

	public void setIsMarkdown(boolean isMarkdown);

	/**
	 * Returns a WarningSemanticKey, whose equality compares the code, the implementing class's
	 * canonical name and the field-value map.
	 */
	WarningSemanticKey getSemanticKey();

	public static enum WarningCode {

		GENERAL,
		BACKUP_FAILED,
		DELETION_THREAD,
		DOWNLOAD_COMMS_WARNING,
		DOWNLOAD_SPACE,
		DOWNLOAD_ERROR,
		DOWNLOAD_UNVERIFIED_ERROR,
		EXPORT_FILE_NOT_FOUND,
		EXPORT_FILE_SPACE_BROKEN,
		EXPORT_FILESYSTEM_FULL,
		EXPORT_UPLOAD_FAIL,
		EXPORT_FAILED,
		EXPORT_ERROR,
		FILE_SCAN_FAILED,
		FILE_SPACE_ERROR,
		OPEN_ADMIN,
		SITE_CONGESTION,
		VDS_SITE_SECRET,
		WEBSERVER_FAIL,
		VDS_SITE_COMPATIBILITY,
		CVM_CONNECTION_FAIL,
		ONVIF_STARTUP_FAILED,
		NOTIFICATION_INIT_FAILED,
		NOTIFICATION_SERVER_ERROR,
		GRID_WORKER_FROZEN,
		TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL,
		RTSP_SERVER_STARTUP_FAIL,
		TIME_SYNC_OFFSET,
		COMPUTER_ANALYSIS_FAIL,
		SYSTEM_HEALTH_CHECK,
		FILE_STORAGE_THRESHOLD_PASSED,
		COMPUTER_ANALYSIS_STARTUP_FAILED,
		ONVIF_BLOCKS_FULL_ERROR,
		ONVIF_AUTO_CHANNEL_STARTUP_FAILED,
		ASSET_IMPORT_FAIL,
		ASSET_IMPORT_AUTO_FILE_FAILURE,
		ASSET_IMPORT_FAILED_MAX_RETRIES,
		LICENCE_EXPIRED,
		CRYPTO_KEY_MISSING,
		CRYPTO_KEY_INVALID, 
		BOUNDARY_SERVICE_FAILURE,
		CRS_SYSTEM_ERROR,
		CCVAULT_SYNC_ERROR,
		CCVAULT_UPLOAD_FAIL,
		IVR_CONFIG_FAIL,
		IVR_CAMERA_OFFLINE,
		IVR_RECORDING_ERROR,
	}

	/**
	 * Enum compareTo follows declaration order, so LOW < NORMAL < HIGH.
	 */
	public static enum WarningLevel {

		LOW,
		NORMAL,
		HIGH,

	}

}
