/*
 * Declares the write operations on video file records: automatic shares for new videos, creation
 * for external agents, by local file name and for imported files, completion after download, and
 * changes to location, properties, security and transform. Most change methods take an
 * AuditSession, or an AuditLocation for downloads, alongside the data. No behaviour is defined
 * here; implementations decide how each call is persisted.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.ImportFileApprover;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Ternary;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface VideoFileUpdater {
	void createAutomaticVideoSharesForNew(VideoFile videoFile, AuditSession auditSession);

	/**
	 * Recording start, duration and device duration are all passed as Date values; slaveIndex and
	 * isDefault come with the video UUID and global offset.
	 */
	VideoFile saveForExternalAgent(
			Device device,
			String fileName,
			String localFileName,
			boolean isPublic,
			PssUserOrGroup owner,
			DeviceOperatorMetadata operatorMetadata,
			Date recordedAt,
			Date duration,
			Date deviceDurationSeconds,
			long fps,
			boolean isDefault,
			int slaveIndex,
			UUID videoUUID,
			int globalOffsetSeconds,
			boolean downloaded,
			PssUserOrGroup createdBy,
			boolean isFavourite);

	/**
	 * isMaster is the only flag; the device and local file name are the other inputs.
	 */
	VideoFile saveOrGetByLocalFileName(Device device, String localFileName, boolean isMaster);

	/**
	 * placeAtFront is a boxed Boolean, so callers may pass null as well as true or false.
	 */
	VideoFile saveOrUpdateForImportedFile(
			Device device,
			String fileName,
			PssUserOrGroup importedToFolder,
			Date importedAt,
			Date recordedAt,
			Boolean placeAtFront,
			GeoLocation location,
			ImportFileApprover importFileApprover);

	/**
	 * Takes the full metadata of a finished download. This includes the FileDigest list that
	 * VideoFileSignatureVerifierImpl later compares, the raw jws string, and a
	 * SignatureVerificationResultType of the kind that verifier reports. Several values are boxed
	 * (size, lockedToDevice, globalOffsetSeconds, recordedOffsetSeconds, createdTime) and so may
	 * be null. onComplete is a Runnable, and isNotify is a flag passed alongside it.
	 */
	VideoFile updateAfterDownload(
			VideoFile videoFile,
			AuditLocation auditLocation,
			Date downloadTime,
			byte visibility,
			boolean allowDeletion,
			Date created,
			Date duration,
			boolean pastTenseFilename,
			Long size,
			Boolean lockedToDevice,
			int width,
			int height,
			int durationSeconds,
			int fps,
			UUID videoUUID,
			Integer globalOffsetSeconds,
			Integer recordedOffsetSeconds,
			DeviceOperatorMetadata operatorData,
			int startOffsetFrames,
			int endOffsetFrames,
			int splitOffsetFrames,
			VideoDar dar,
			int totalFrames,
			SimpleTransformMatrix transform,
			int audioChannels,
			int audioSampleRateHz,
			LogAuditComponents wifiSessions,
			Ternary isSensorData,
			Ternary isOrthographic,
			GeoLocation location,
			GeoFixEntry.GeoLocationSource locationSource,
			List<BookmarkInfo> bookmarks,
			Long createdTime,
			long timestampMicros,
			long checksum,
			List<FileDigest> fileDigests,
			List<VideoFileTrustedTimestamp> trustedTimestamps,
			Map<CustomField, Variant> details,
			String jws,
			SignatureVerificationResultType verifyResult,
			Runnable onComplete,
			DockControllerController dcc,
			boolean isNotify);

	void updateLocation(VideoFile videoFile, GeoLocation location, AuditSession auditSession);

	void updateProperties(
			VideoFile videoFile,
			Device device,
			PssUserOrGroup owner,
			Date recordedAt,
			Map<CustomField, Variant> details,
			AuditSession auditSession);

	/**
	 * isPublic is a boxed Boolean that may be null. The owner and the added and removed share
	 * collections have the same shape that VideoFileUpdateNotifier.notifyOfUpdated passes on to
	 * listeners.
	 */
	void updateSecurity(
			VideoFile videoFile,
			Boolean isPublic,
			PssUserOrGroup owner,
			Collection<PssUserOrGroup> addShares,
			Collection<PssUserOrGroup> removeShares,
			AuditSession auditSession);

	/**
	 * reset is passed together with a transform matrix, both of which are handed to the
	 * implementation.
	 */
	void updateTransform(
			VideoFile videoFile, boolean reset, SimpleTransformMatrix transform, AuditSession auditSession);
}
