/*
 * Drives one pushed multi-file video upload through to a completed record. setup reserves space
 * through a multi-file record handler and creates one chunk per declared asset, keyed by device
 * file; addAsset and addTags may extend the upload while it is pending. Each chunk leaves the map
 * through uploadComplete. Once the map is empty, completeIfReady moves UPLOAD_PENDING to
 * POST_PROCESSING and runs analyseFile on the executor, which saves the record, sets PROCESSED and
 * schedules the caller's callback. tearDown cancels outstanding chunks and cleans up the download.
 */
package com.albenex.pss.manager.logic.device;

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
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

public class PushUploadVideoFile {
	
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final ScheduledExecutorService executor;
	private final DeviceController deviceController;
	private final List<ExternalAgentFileElementAdto> multifileElements;
	private final Map<String, DigestAdto> digests;
	private final Map<String, String> tags;
	/**
	 * Outstanding chunks keyed by asset device file; an empty map is what lets completeIfReady
	 * start analysis.
	 */
	private final HashMap<String, PushUploadChunk> uploads = new HashMap<>();
	private final VideoFile videoFile;
	private DownloaderFileRecordHandler recordHandler;
	/**
	 * Moves only forward, UPLOAD_PENDING to POST_PROCESSING to PROCESSED, with each change made
	 * under this object's monitor.
	 */
	private PushUploadState state = PushUploadState.UPLOAD_PENDING;

	public PushUploadVideoFile(
			Logic logic, 
			ScheduledExecutorService executor, 
			VideoFile videoFile,
			DeviceController device,
			List<ExternalAgentFileElementAdto> multifileElements, 
			Map<String, DigestAdto> digests,
			Map<String, String> tags) {
		this.logic = logic;
		this.executor = executor;
		this.videoFile = videoFile;
		this.deviceController = device;
		this.multifileElements = multifileElements;
		// Null maps become empty mutable ones, so the digest puts in addAsset and the tag putAll
		// in addTags have a target.
		this.digests = digests != null ? digests : new HashMap<>();
		this.tags = tags != null ? tags : new HashMap<>();
	}

	public boolean isMultifile() {
		return this.multifileElements != null;
	}

	/**
	 * Must run first, because it creates the record handler that every later step casts and uses.
	 * ALREADY_DOWNLOADED tears down and returns without an exception. FILE_TOO_LARGE and each
	 * caught store or filesystem failure tear down first, then throw a PushUploadSetupException
	 * with a matching reason.
	 */
	public void setup() throws PushUploadSetupException {
		try {
			if (multifileElements != null) {
				// Total declared size for the space check: element sizes 100 and 250 give 350.
				long size = multifileElements.stream().mapToLong(e -> e.size).sum();
				
				DownloaderMultiFileVideoRecordHandler recordHandler = new DownloaderMultiFileVideoRecordHandler(
						logic,
						this.deviceController,
						videoFile.getName(), 
						videoFile.getOriginalName(), 
						size, 
						videoFile.getStartTimeStamp(), 
						videoFile.getFileType(), 
						null, 
						null,
						false, 
						null);
				this.recordHandler = recordHandler;
				
				DownloaderFileRecordHandler.InitDownloadResult result = recordHandler.initDownload();
				
				switch (result) {
				case READY_FOR_DOWNLOAD:
					// Space is reserved and the file locked before the loop, so chunks are created
					// only after the reservation has succeeded.
					recordHandler.reserveSpaceAndLockFile();
					
					for (ExternalAgentFileElementAdto fe : multifileElements) {
						scheduleMultifileUpload(recordHandler, fe);
					}
					break;
				case ALREADY_DOWNLOADED:
					LOG.info("Not starting push upload for already downloaded video file %s", 
							videoFile.getName());
					tearDown("video file already downloaded");
					break;
				case FILE_TOO_LARGE:
					LOG.error("Not starting push upload for file which is too large %s", 
							videoFile.getName());
					tearDown("video file is too large");
					throw new PushUploadSetupException(
							PushUploadSetupException.PushUploadSetupExceptionReason.FILE_TOO_LARGE,
							"Pushed video file " + videoFile.getOriginalName() + " is too large");
				}
			} else {
				throw new Error("Single file push upload is unsupported");
			}
		} catch (FileStoreLockException e) {
			tearDown("error locking file");
			throw new PushUploadSetupException(
					PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_LOCK_ERROR,
					e, 
					"Failed to lock download file");
		} catch (FilesystemFull e) {
			tearDown("filesystem full");
			throw new PushUploadSetupException(
					PushUploadSetupException.PushUploadSetupExceptionReason.FILESYSTEM_FULL,
					e, 
					"Failed to reserve space for download file, filesystem full");
		} catch (FileDeletedException e) {
			tearDown("file has been deleted");
			throw new PushUploadSetupException(
					PushUploadSetupException.PushUploadSetupExceptionReason.FILE_DELETED,
					e, 
					"Failed to reserve space for download file, file is already deleted");
		} catch (FileStoreUnavailableException e) {
			tearDown("file store is unavailable");
			throw new PushUploadSetupException(
					PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_UNAVAILABLE,
					e, 
					"Failed to reserve space for download file, file store is unavailable");
		}
	}
	
	/**
	 * Passed to each chunk as its completion callback. The two-argument remove drops the entry
	 * only while it still maps to this chunk, so a chunk already replaced by a redeclaration
	 * cannot remove its successor.
	 */
	private void uploadComplete(PushUploadChunk upload) {
		synchronized (this) {
			this.uploads.remove(upload.getId(), upload);
		}
	}

	/**
	 * Accepts a new asset, or a redeclared one, while the upload is pending, and returns its fresh
	 * chunk. It needs setup to have built the multi-file handler.
	 */
	public PushUploadMultiFileChunk addAsset(ExternalAgentFileElementAdto asset, DigestAdto digest) throws PushUploadUpdateException {
		assert this.recordHandler instanceof DownloaderMultiFileVideoRecordHandler;
		
		synchronized (this) {
			switch (state) {
			case POST_PROCESSING :
				LOG.error("%s: Complete has been called and upload is processing, cannot add assets now",
						videoFile.getName());
				throw new PushUploadUpdateException(
						PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_POST_PROCESSING,
						"Currently processing completed upload");
			case PROCESSED :
				LOG.warn("%s: Upload is already complete, cannot add new assets",
						videoFile.getName());
				throw new PushUploadUpdateException(
						PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_COMPLETE,
						"Upload is already complete");
			default:
			}
			boolean added = false;
			
			// A matching device file is updated in place with the newest import file and size.
			// Otherwise the asset is appended, which needs multifileElements to be a mutable list.
			for (ExternalAgentFileElementAdto fe : this.multifileElements) {
				if (StringUtil.areEqual(asset.deviceFile, fe.deviceFile)) {
					fe.importFile = asset.importFile;
					fe.size = asset.size;
					added = true;
				}
			}
			
			if (!added) {
				this.multifileElements.add(asset);
			}
			// Stored before scheduling because scheduleMultifileUpload reads this device file's
			// digest into the chunk's status.
			this.digests.put(asset.deviceFile, digest);
			return scheduleMultifileUpload((DownloaderMultiFileVideoRecordHandler) this.recordHandler, asset);
		}
	}

	/**
	 * Tags feed the analyser in analyseFile, so changes are refused while analysis may be running.
	 * After PROCESSED the call is logged and ignored instead of failing.
	 */
	public synchronized void addTags(Map<String, String> newTags) throws PushUploadUpdateException {
		switch (state) {
		case UPLOAD_PENDING:
			this.tags.putAll(newTags);
			break;
		case POST_PROCESSING :
			LOG.error("%s: Complete has been called and push upload is processing, cannot add tags now",
					videoFile.getName());
			throw new PushUploadUpdateException(
					PushUploadUpdateException.PushUploadUpdateExceptionReason.ALREADY_POST_PROCESSING,
					"Currently processing completed upload");
		case PROCESSED :
			LOG.warn("%s: Upload is already complete, ignoring attempt to add new tags",
					videoFile.getName());
			break;
		}
	}

	/**
	 * Builds an autonomous download task for the asset and wraps it in a chunk that reports back
	 * to uploadComplete.
	 */
	private PushUploadMultiFileChunk scheduleMultifileUpload(
			DownloaderMultiFileVideoRecordHandler recordHandler, ExternalAgentFileElementAdto fe) {
		DownloadTaskDto downloadTask = recordHandler.getAssetFileDownloadTask(
				fe.deviceFile,
				fe.size,
				PipeOperationMode.AUTONOMOUS);

		PushUploadMultiFileChunk upload = new PushUploadMultiFileChunk(logic,
				fe.deviceFile,
				downloadTask,
				recordHandler,
				new PushUploadAssetStatus(this.digests.get(fe.deviceFile)),
				this::uploadComplete);
		
		// Only one chunk is kept per device file; the one it replaces is torn down.
		PushUploadChunk previousUpload = this.uploads.put(fe.deviceFile, upload);
		if (previousUpload != null) {
			previousUpload.tearDown("asset redeclared", true);
		}
		
		return upload;
	}

	/**
	 * Runs on the executor after completeIfReady has set POST_PROCESSING. It picks an analyser
	 * from the video's file type and analyses the stored assets with the current tags. It then
	 * saves the record with no signature and an audit entry, and only afterwards sets PROCESSED.
	 */
	private void analyseFile(Runnable completeCallback, AuditSession auditSession) {
		assert this.recordHandler != null;
		DownloaderMultiFileVideoRecordHandler recordHandler = (DownloaderMultiFileVideoRecordHandler) this.recordHandler;
		DownloadMultiFileAnalyser analyser = MultiFileAnalysers.create(this.videoFile.getFileType());
		ExclusiveFileStoreDir downloadDir = recordHandler.getDownloadDir();
		Collection<AssetFile> assets = recordHandler.getAssetFiles();
		VideoDownloadInfo results = analyser.analyseMultiFileVideo(downloadDir, assets, tags);
		// Sums the store's per-file consumption for each asset size instead of the raw sizes; the
		// total is saved with the record and shown in the audit message.
		long spaceUsedOnDisk = assets.stream().mapToLong(f -> downloadDir.getSpaceConsumedByFile(f.getSize())).sum();
		
		recordHandler.saveCompletedRecord(results, spaceUsedOnDisk, DownloadSignatureRetrievalResult.noSignature(),
				getAuditEntry(spaceUsedOnDisk, auditSession), deviceController.getAuditLocation());
		
		// Set only after saving, so a completeIfReady call during the save still sees
		// POST_PROCESSING.
		synchronized (this) {
			state = PushUploadState.PROCESSED;
		}
		executor.execute(completeCallback);
	}

	private AuditEntry getAuditEntry(long bytesWrittenToStorage, AuditSession auditSession) {
		String message = String.format("Video push upload complete: %s (size: %s)", 
				videoFile.getOriginalName(), bytesWrittenToStorage);

		// A null audit session is recorded as AuditSession.SYSTEM.
		return AuditLog.videoEvent(new Date(), AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED,
				Optional.ofNullable(auditSession).orElse(AuditSession.SYSTEM), 
				videoFile, null,
				deviceController.getDevice(),
				message, null, deviceController.getAuditLocation());
		
	}

	/**
	 * Used by setup's failure paths and by callers. Chunks are torn down and the map cleared under
	 * the monitor, while handler cleanup runs after the monitor is released. The handler is null
	 * only if tearDown runs before setup assigns it.
	 */
	public void tearDown(String reason) {
		LOG.info("Tearing down video file push upload for %s: %s", videoFile.getName(), reason);
		synchronized (this) {
			this.uploads.values().forEach(u -> u.tearDown(reason, false));
			this.uploads.clear();
		}
		
		if (this.recordHandler != null) {
			this.recordHandler.cleanupDownload();
		}
	}

	/**
	 * Returns the live map itself, so callers see chunks added and removed later.
	 */
	public HashMap<String, PushUploadChunk> getUploads() {
		return uploads;
	}

	/**
	 * Returns false only while chunks remain in UPLOAD_PENDING. An empty map starts analysis and
	 * returns true. POST_PROCESSING and PROCESSED also return true but schedule nothing, so
	 * completeCallback runs only for the call that started analysis. Example: with two chunks
	 * pending it logs 2 and returns false; after both complete, the next call starts analysis.
	 */
	public boolean completeIfReady(Runnable completeCallback, AuditSession auditSession) {
		synchronized (this) {
			switch (this.state) {
			case UPLOAD_PENDING:
				if (this.uploads.isEmpty()) {
					this.state = PushUploadState.POST_PROCESSING;
					this.executor.execute(() -> analyseFile(completeCallback, auditSession));
					return true;
				} else {
					LOG.info("Push upload for %s is awaiting %s chunk uploads",
							this.videoFile.getName(),
							uploads.size());
					return false;
				}
			case POST_PROCESSING:
				LOG.info("Upload is currently post processing");
				break;
			case PROCESSED:
				LOG.info("Upload has already been processed, tearing down");
				break;
			default:
				LOG.error("Unknown file push state: %s", this.state);
				throw new Error("Unknown file push state");
			}

			return true;
		}
	}

	public PushUploadState getState() {
		return this.state;
	}

	/**
	 * Thrown by setup; its reason lets callers tell lock, store, space, deletion and size failures
	 * apart.
	 */
	public static class PushUploadSetupException extends Exception {
		private static final long serialVersionUID = 7938484480493022338L;
		private final PushUploadSetupExceptionReason reason;

		public PushUploadSetupException(PushUploadSetupExceptionReason reason, String message) {
			super(message);
			this.reason = reason;
		}
		public PushUploadSetupException(PushUploadSetupExceptionReason reason, Throwable cause, String message) {
			super(message, cause);
			this.reason = reason;
		}
		public PushUploadSetupExceptionReason getReason() {
			return reason;
		}

		public static enum PushUploadSetupExceptionReason {
			FILE_STORE_LOCK_ERROR,
			FILE_STORE_UNAVAILABLE,
			FILESYSTEM_FULL,
			FILE_DELETED,
			FILE_TOO_LARGE
		}
	}
	
	/**
	 * Thrown when the upload is post-processing, or by addAsset when it is already processed.
	 */
	public static class PushUploadUpdateException extends Exception {
		private static final long serialVersionUID = 7938484480493022338L;
		private final PushUploadUpdateExceptionReason reason;

		public PushUploadUpdateException(PushUploadUpdateExceptionReason reason, String message) {
			super(message);
			this.reason = reason;
		}
		public PushUploadUpdateExceptionReason getReason() {
			return reason;
		}

		public static enum PushUploadUpdateExceptionReason {
			ALREADY_POST_PROCESSING,
			ALREADY_COMPLETE
		}
	}
}
