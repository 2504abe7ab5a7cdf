/*
 * Uploads one pushed auxiliary device file as a single chunk. `create` builds the object and runs
 * `setup`. `setup` saves or gets the aux file record, reserves space for the reported size, opens
 * the exclusive store file, and registers one chunk keyed by the device file name. That chunk's
 * download pipe opens as soon as it is made. When the pipe completes, the chunk records the size
 * and reports itself complete. `postProcess` writes the size into the record and closes the store
 * file; `cleanup` closes it without updating the record.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.Log;

import java.util.Date;

/**
 * A pushed device file that is not media (a log or other auxiliary file): one chunk written into
 * the device aux file's place in the file store; on completion its record gets the final size.
 */
public class PushUploadDeviceAuxFile extends PushUploadFile {
	private static final Log LOG = Log.makeLog();

	/**
	 * Replaced by the record each logic call returns: the saved one, then the one with space
	 * reserved, then the one updated after download.
	 */
	private DeviceAuxFile auxFile;
	/**
	 * Held open from `setup` until `closeStoreFile`. Access to it goes through this object's lock.
	 */
	private ExclusiveFileStoreFile storeFile;
	/**
	 * Written on the pipe's callback thread and read in `postProcess`, both under this object's
	 * lock.
	 */
	private long writtenSize;

	private PushUploadDeviceAuxFile(Logic logic, DeviceController deviceController, ExternalAgentFileAdto file, PssFileType fileType) {
		super(logic, deviceController, file, fileType);
	}

	/**
	 * A failure in `setup` reaches the caller as PushUploadSetupException. The inherited tearDown
	 * has already been called with the cause.
	 */
	public static PushUploadDeviceAuxFile create(Logic logic, DeviceController deviceController, ExternalAgentFileAdto file,
			PssFileType fileType) throws PushUploadSetupException {
		PushUploadDeviceAuxFile upload = new PushUploadDeviceAuxFile(logic, deviceController, file, fileType);
		upload.setup();
		return upload;
	}

	private void setup() throws PushUploadSetupException {
		// The import file name is preferred over the device file name. The modified time falls
		// back to now when the device gave no start timestamp.
		String name = file.importFile != null ? file.importFile : file.deviceFile;
		Date modified = file.startTimestamp != null ? file.startTimestamp : new Date();
		try {
			auxFile = logic.saveOrGetDeviceAuxFileForFileName(deviceController.getDevice(), name, modified);
			// The cast takes the reserved record to be a DeviceAuxFile, as passed in.
			auxFile = (DeviceAuxFile) logic.reserveSpaceForDeviceFile(auxFile, file.size, null);
			storeFile = logic.getExclusiveFileStoreFile(auxFile);
		} catch (FileStoreLockException e) {
			tearDown("error locking file", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_LOCK_ERROR, e,
					"Failed to lock aux file");
		} catch (FilesystemFull e) {
			tearDown("filesystem full", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILESYSTEM_FULL, e,
					"Failed to reserve space for aux file, filesystem full");
		} catch (FileDeletedException e) {
			tearDown("file has been deleted", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_DELETED, e,
					"Failed to reserve space for aux file, file is already deleted");
		} catch (FileStoreUnavailableException e) {
			tearDown("file store is unavailable", e);
			throw new PushUploadSetupException(PushUploadSetupException.PushUploadSetupExceptionReason.FILE_STORE_UNAVAILABLE, e,
					"Failed to reserve space for aux file, file store is unavailable");
		}
		// The task targets the exclusive store reference with the device's reported size and runs
		// in AUTONOMOUS mode.
		DownloadTaskDto task = new DownloadTaskDto(deviceController.getDid(), fileType, storeFile.toExclusiveRef(), file.size,
				null, null, name, System.currentTimeMillis(), null, null, true, PipeOperationMode.AUTONOMOUS);
		synchronized (this) {
			// The chunk's id and the map key are both the device file name. Making the chunk
			// starts its download pipe straight away.
			uploads.put(file.deviceFile, new PushUploadChunk(logic, file.deviceFile, task) {
				@Override
				protected void uploadComplete(DownloadPipeState state) {
					synchronized (PushUploadDeviceAuxFile.this) {
						// The size recorded is the task's length (the reported file size), not a
						// count of bytes the pipe read.
						writtenSize = getLength();
					}
					chunkComplete(this);
				}

				@Override
				public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
					LOG.info("Aux file push %s paused: %s", file.deviceFile, cause);
				}

				@Override
				public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
					LOG.info("Aux file push %s stopped: %s", file.deviceFile, cause);
				}

				@Override
				public void downloadPipeProgress(long bytesReadFromStream) {
				}
			});
		}
	}

	@Override
	protected void postProcess(AuditSession auditSession) {
		long size;
		synchronized (this) {
			size = writtenSize;
		}
		// The record returned with the final size replaces the field before the store file is
		// released.
		auxFile = logic.updateDeviceAuxFileAfterDownload(auxFile, size);
		closeStoreFile();
		LOG.info("Aux file push upload complete: %s (size: %s)", file.deviceFile, size);
	}

	@Override
	protected void cleanup() {
		closeStoreFile();
	}

	/**
	 * Safe to call more than once: a second call finds the field null and does nothing, so
	 * `postProcess` and `cleanup` never close the file twice.
	 */
	private synchronized void closeStoreFile() {
		if (storeFile != null) {
			storeFile.close();
			storeFile = null;
		}
	}
}
