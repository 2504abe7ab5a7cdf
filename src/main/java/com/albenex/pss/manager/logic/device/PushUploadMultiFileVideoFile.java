/*
 * Receives a video that an external agent pushes as several element files, each uploaded as its
 * own chunk into the download set up by a multi-file record handler. create runs setup, which
 * sizes the download from the element sizes and, if the handler is ready, reserves space and
 * declares one chunk per element. While the state is UPLOAD_PENDING the agent may add or redeclare
 * elements, add tags and replace bookmarks. Each chunk's callback marks its asset status done and
 * removes itself from uploads; once uploads is empty, completeIfReady runs postProcess, which
 * analyses the asset files with a snapshot of the tags and saves the completed record with an
 * audit entry.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadMultiFileAnalyser;
import com.albenex.pss.manager.logic.download.DownloadSignatureRetrievalResult;
import com.albenex.pss.manager.logic.download.DownloaderFileRecordHandler;
import com.albenex.pss.manager.logic.download.DownloaderMultiFileVideoRecordHandler;
import com.albenex.pss.manager.logic.download.MultiFileAnalysers;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PostRecordingBookmarkAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A pushed multi-file video: one chunk per element, written into the video's download folder as
 * asset files; once all are in, the elements are analysed together and the video record saved.
 * Elements may be added (or declared again) until completion; tags and bookmarks likewise.
 * (Follows the older PushUploadVideoFile, which it replaces.)
 */
public class PushUploadMultiFileVideoFile extends PushUploadFile {
	private static final Log LOG = Log.makeLog();

	private final VideoFile videoFile;
	/**
	 * A copy of the incoming list, so appended elements leave file.elements alone; the element
	 * objects are shared, so addAsset's updates to a known element show through file as well.
	 */
	private final List<ExternalAgentFileElementAdto> elements;
	/**
	 * Per device file name, seeded from the metadata digests and filled in as chunks are
	 * scheduled; read and written under this.
	 */
	private final Map<String, PushUploadAssetStatus> assets = new HashMap<>();
	private final Map<String, String> tags;
	/**
	 * Set by setup; cleanup skips the handler while it is null.
	 */
	private DownloaderMultiFileVideoRecordHandler recordHandler;

	private PushUploadMultiFileVideoFile(Logic logic, DeviceController deviceController, ExternalAgentFileAdto file,
			PssFileType fileType, VideoFile videoFile, ExternalAgentFilePushMetadataAdto metadata) {
		super(logic, deviceController, file, fileType);
		this.videoFile = videoFile;
		this.elements = new ArrayList<>(file.elements);
		// Copied so later tags can be merged in; with no metadata or no tags it starts empty.
		this.tags = metadata != null && metadata.tags != null ? new HashMap<>(metadata.tags) : new HashMap<>();
		if (metadata != null && metadata.digests != null) {
			// Seeding before any chunk exists lets scheduleChunk keep these digests: digests {a:
			// d1} give element a a status with d1, while an element b declared later gets a status
			// with a null digest.
			metadata.digests.forEach((element, digest) -> assets.put(element, new PushUploadAssetStatus(digest)));
		}
	}

	public static PushUploadMultiFileVideoFile create(Logic logic, DeviceController deviceController, ExternalAgentFileAdto file,
			PssFileType fileType, VideoFile videoFile, ExternalAgentFilePushMetadataAdto metadata) throws PushUploadSetupException {
		// The upload is returned only after setup succeeds; on a setup exception the caller never
		// gets the object, as setup has already torn it down.
		PushUploadMultiFileVideoFile upload = new PushUploadMultiFileVideoFile(logic, deviceController, file, fileType, videoFile, metadata);
		upload.setup();
		return upload;
	}

	/**
	 * Creates the record handler and, if the video is not in yet, reserves space and declares one
	 * chunk per element. Any failure tears down the partial setup before it is reported.
	 */
	private void setup() throws PushUploadSetupException {
		try {
			// The whole download is sized from the declared elements, e.g. sizes 100 and 250 give
			// 350.
			long size = elements.stream().mapToLong(e -> e.size).sum();
			recordHandler = new DownloaderMultiFileVideoRecordHandler(logic, deviceController, videoFile.getName(),
					videoFile.getOriginalName(), size, videoFile.getStartTimeStamp(), videoFile.getFileType(), null, null, false, null);
			DownloaderFileRecordHandler.InitDownloadResult result = recordHandler.initDownload();
			switch (result) {
			case READY_FOR_DOWNLOAD:
				// Space is reserved and the file locked before any chunk is declared, so a failure
				// here leaves uploads empty.
				recordHandler.reserveSpaceAndLockFile();
				// scheduleChunk requires the caller to hold this.
				synchronized (this) {
					for (ExternalAgentFileElementAdto fe : elements) {
						scheduleChunk(fe);
					}
				}
				break;
			case ALREADY_DOWNLOADED:
				LOG.info("Not starting push upload for already downloaded video file %s", videoFile.getName());
				// Returns normally with no chunks; as the state is still UPLOAD_PENDING, tearDown
				// also calls cleanup.
				tearDown("video file already downloaded", null);
				break;
			case FILE_TOO_LARGE:
				tearDown("video file is too large", null);
				throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_TOO_LARGE,
						"Pushed video file " + videoFile.getOriginalName() + " is too large");
			}
		} catch (FileStoreLockException e) {
			// Each failure below tears down first, which also runs cleanup, and then reports its
			// own reason.
			tearDown("error locking file", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_LOCK_ERROR, e,
					"Failed to lock download file");
		} catch (FilesystemFull e) {
			tearDown("filesystem full", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILESYSTEM_FULL, e,
					"Failed to reserve space for download file, filesystem full");
		} catch (FileDeletedException e) {
			tearDown("file has been deleted", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_DELETED, e,
					"Failed to reserve space for download file, file is already deleted");
		} catch (FileStoreUnavailableException e) {
			tearDown("file store is unavailable", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_UNAVAILABLE, e,
					"Failed to reserve space for download file, file store is unavailable");
		}
	}

	/** Caller holds this. A chunk declared again replaces (and tears down) the earlier one. */
	private PushUploadMultiFileChunk scheduleChunk(ExternalAgentFileElementAdto fe) {
		// The task is built from the element's device file and declared size in AUTONOMOUS mode.
		DownloadTaskDto task = recordHandler.getAssetFileDownloadTask(fe.deviceFile, fe.size, PipeOperationMode.AUTONOMOUS);
		// An existing status keeps its digest; an element with none gets a status with a null
		// digest.
		PushUploadAssetStatus status = assets.computeIfAbsent(fe.deviceFile, k -> new PushUploadAssetStatus(null));
		// The callback marks the asset done under this lock, then chunkComplete removes the chunk
		// only if it is still the one mapped to its id, so a replaced chunk finishing late cannot
		// remove its replacement.
		PushUploadMultiFileChunk chunk = new PushUploadMultiFileChunk(logic, fe.deviceFile, task, recordHandler, status, c -> {
			synchronized (this) {
				status.done = true;
			}
			chunkComplete(c);
		});
		PushUploadChunk previous = uploads.put(fe.deviceFile, chunk);
		if (previous != null) {
			// The earlier chunk for the same device file is stopped so that only the newest one
			// writes.
			previous.tearDown("asset redeclared", true);
		}
		return chunk;
	}

	/**
	 * Called only from synchronized methods, so state is read under the lock. UPLOAD_PENDING falls
	 * to default and passes; POST_PROCESSING always throws; PROCESSED throws unless
	 * ignoreWhenProcessed, which lets late tags or bookmarks return without error.
	 */
	private void checkPending(String what, boolean ignoreWhenProcessed) throws PushUploadUpdateException {
		switch (state) {
		case POST_PROCESSING:
			LOG.error("%s: complete has been called and the upload is processing, cannot %s now", videoFile.getName(), what);
			throw new PushUploadUpdateException(PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_POST_PROCESSING,
					"Currently processing completed upload");
		case PROCESSED:
			if (ignoreWhenProcessed) {
				return;
			}
			LOG.warn("%s: upload is already complete, cannot %s", videoFile.getName(), what);
			throw new PushUploadUpdateException(PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_COMPLETE,
					"Upload is already complete");
		default:
		}
	}

	/** Adds an element, or replaces the declared element with the same device file; gives its chunk. */
	public synchronized PushUploadMultiFileChunk addAsset(ExternalAgentFileElementAdto asset, DigestAdto digest)
			throws PushUploadUpdateException {
		checkPending("add assets", false);
		boolean known = false;
		// The loop does not stop at the first match, so every element with this device file takes
		// the new import file and size; the asset is appended only when none matched.
		for (ExternalAgentFileElementAdto fe : elements) {
			if (StringUtil.areEqual(asset.deviceFile, fe.deviceFile)) {
				fe.importFile = asset.importFile;
				fe.size = asset.size;
				known = true;
			}
		}
		if (!known) {
			elements.add(asset);
		}
		// The given digest always replaces the stored one, even when it is null.
		assets.computeIfAbsent(asset.deviceFile, k -> new PushUploadAssetStatus(digest)).digest = digest;
		return scheduleChunk(asset);
	}

	/** Tags given once the upload is processed are ignored. */
	public synchronized void addTags(Map<String, String> newTags) throws PushUploadUpdateException {
		checkPending("add tags", true);
		// Needed because checkPending returns without throwing once the upload is PROCESSED.
		if (state == PushUploadState.UPLOAD_PENDING && newTags != null) {
			tags.putAll(newTags);
		}
	}

	/**
	 * Replaces the post-recording bookmarks of the file record. Bookmarks given once the upload is
	 * processed are ignored.
	 */
	public synchronized void setBookmarks(PostRecordingBookmarkAdto[] bookmarks) throws PushUploadUpdateException {
		checkPending("set bookmarks", true);
		if (state == PushUploadState.UPLOAD_PENDING) {
			file.postBookmarks = bookmarks;
		}
	}

	@Override
	protected void postProcess(AuditSession auditSession) {
		DownloadMultiFileAnalyser analyser = MultiFileAnalysers.create(videoFile.getFileType(), logic, null);
		ExclusiveFileStoreDir downloadDir = recordHandler.getDownloadDir();
		Collection<AssetFile> assetFiles = recordHandler.getAssetFiles();
		Map<String, String> tagsNow;
		// Runs on the executor thread; tags is written by synchronized methods, so it is copied
		// under the lock and the analysis works on the copy.
		synchronized (this) {
			tagsNow = new HashMap<>(tags);
		}
		VideoDownloadInfo results = analyser.analyseMultiFileVideo(downloadDir, assetFiles, tagsNow);
		// Each asset file's size is mapped through the download folder's getSpaceConsumedByFile
		// and the results are summed; the total goes both into the saved record and into the audit
		// message.
		long spaceUsedOnDisk = assetFiles.stream().mapToLong(f -> downloadDir.getSpaceConsumedByFile(f.getSize())).sum();
		recordHandler.saveCompletedRecord(results, spaceUsedOnDisk, DownloadSignatureRetrievalResult.noSignature(),
				getAuditEntry(spaceUsedOnDisk, auditSession), deviceController.getAuditLocation());
	}

	private AuditEntry getAuditEntry(long bytesWrittenToStorage, AuditSession auditSession) {
		String message = String.format("Video push upload complete: %s (size: %s)", videoFile.getOriginalName(), bytesWrittenToStorage);
		// With no audit session the entry is recorded against AuditSession.SYSTEM.
		return AuditLog.videoEvent(new Date(), AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED,
				Optional.ofNullable(auditSession).orElse(AuditSession.SYSTEM), videoFile, null, deviceController.getDevice(), message, null,
				deviceController.getAuditLocation());
	}

	@Override
	protected void cleanup() {
		// The handler's download is released only when setup got as far as creating it.
		if (recordHandler != null) {
			recordHandler.cleanupDownload();
		}
	}
}
