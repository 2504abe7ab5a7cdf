/*
 * Receives HTTP PUT uploads and routes each one by path to a handler for attachments (whole or in
 * chunks), device images with a synchronous or subscription-based result, device metadata and
 * video imports, agent stream handoffs, or a test black hole. doPut splits the path, skips an
 * optional leading element that starts with 'w', and picks a handler from the target name and the
 * number of remaining elements; most targets require the WEB address function. Whole attachments
 * go through getAndVerifyPutAttachmentHeader, then doPutAttachmentWithInputStream for the
 * ownership, size and space checks, then writeAttachment to copy the body into the file store. A
 * chunk is stored in its own file and checked against its MD5; when the upload file's update()
 * returns true, the chunks are read back through ChunkedAttachmentInputStream into the parent
 * attachment and checked against a SHA-256 checksum. The shared executor runs async reassembly and
 * image parsing off the request thread, and destroy shuts it down.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.chunked.UploadStatus;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.attachment.AttachmentChunk;
import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentInputStream;
import com.albenex.pss.manager.logic.attachment.ChunkedAttachmentUploadFile;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDownloadStreamManager;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileWithMetadata;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.HelpFileAttachmentAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeResourceAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NullOutputStream;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PssWebUploadServlet extends PssHttpServlet {
	/**
	 * Base path of this servlet; the agent paths are the same base with the "agent" and
	 * "agent-async" targets that doPut dispatches on.
	 */
	public static final String PATH = "/api-upload/";
	public static final String AGENT_PATH = "/api-upload/agent/";
	public static final String AGENT_ASYNC_PATH = "/api-upload/agent-async/";

	private static final Log LOG = Log.makeLog();
	private static final long serialVersionUID = 1L;
	/**
	 * 507 has no constant in HttpServletResponse; it is sent when reserving attachment space
	 * throws FilesystemFull.
	 */
	private static final int SC_INSUFFICIENT_STORAGE = 507;

	// don't make this too big - black hole uploads are intended for testing
	private static final long BLACK_HOLE_MAX_BYTES = 104857600L;
	/**
	 * Appears only in the error text and must match BLACK_HOLE_MAX_BYTES: 104857600 = 100 * 1024 *
	 * 1024.
	 */
	private static final String BLACK_HOLE_MAX_DESC = "100MiB";
	/**
	 * Limit enforced through blackholeCount in doPutIntoBlackhole.
	 */
	private static final int BLACK_HOLE_MAX_CONCURRENT = 2;

	/**
	 * Optional "lat,lng" header read by putVideoFile.
	 */
	private static final String HEADER_LOCATION = "X-Location";
	/**
	 * Only whether this header is present matters; that boolean is passed to the download request
	 * registry for agent-async uploads.
	 */
	public static final String HEADER_GRID_REDIRECT = "X-VideoManager-Grid-Redirect";
	/**
	 * Serialises the ADTOs written by sendAdtoResponse.
	 */
	private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

	/**
	 * Number of black-hole uploads running now. It is raised before the limit check and lowered
	 * either right away (when over the limit) or in the finally block of doPutIntoBlackhole.
	 */
	private AtomicInteger blackholeCount = new AtomicInteger();

	/**
	 * Runs async chunk reassembly and device-image parse tasks so that the request thread can
	 * return first; destroy stops it.
	 */
	private transient ExecutorService executor
	    = ThreadUtil.newZeroOrOneThreadExecutor("web-upload-servlet", 0, 500);

	public PssWebUploadServlet() {
		// Registers both WEB and DEVICE address functions; doPut then checks per request which
		// ones the request's address allows.
		super(new WebServerConfig.AddressFunction[]{WebServerConfig.AddressFunction.WEB,
				WebServerConfig.AddressFunction.DEVICE});
	}

	@Override
	public void destroy() {
		super.destroy();
		// shutdownNow interrupts running tasks and drops queued ones, so pending async image
		// parses never report to their subscriptions.
		executor.shutdownNow();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		String path = req.getPathInfo();

		if (StringUtil.areEqual(path, "/agent-async/verify-upload")) {
			addCrossOriginHeaders(req, resp);
			sendResponse(resp, 200, getLogic().gridLogic().getNodeName());
			} else if (StringUtil.areEqual(path, "/throw")) {
			throw new IOException("throw");
		}
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		if (StringUtil.areEqual(path, "/agent-async/verify-upload")) {
			// CORS headers are added before super.doOptions so that the preflight response carries
			// them together with the Allow header.
			addCrossOriginHeaders(req, resp);
		}

		super.doOptions(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		String path = req.getPathInfo();
		LOG.info("Upload PUT: %s", path);

		if (path != null) {
			String[] pathElements = path.split("/");
			// The first element is empty only when the path starts with "/"; otherwise nothing
			// matches and the request gets a 404.
			if (pathElements != null && pathElements.length > 1 && pathElements[0].length() == 0) {
				int pos = 1;
				String target = pathElements[pos++].toLowerCase();
				// Any first element that starts with 'w' is consumed as a worker designator, and
				// the next element becomes the target.
				if (isWorkerDesignator(target)) {
					target = pathElements[pos++].toLowerCase();
				}

				Set<WebServerConfig.AddressFunction> allowedFunctions = PssWebUtil.getAllowedFunctions(req);

				int pathParamCount = pathElements.length - pos;

				// The chunk, video, attachment, device-image, device-metadata, theme-resource and
				// help-file targets are reachable only from addresses allowed the WEB function.
				if (allowedFunctions.contains(WebServerConfig.AddressFunction.WEB)) {
					if (target.equals("chunk")) {
						doPutChunk(pathElements, pos, req, resp);
						return;
					}

					if (pathParamCount == 1 && target.equals("video")) {
						doPutVideo(pathElements[pos], req, resp);
						return;
					}

					if (pathParamCount == 1 && target.equals("attachment")) {
						doPutIncidentAttachment(pathElements[pos], req, resp);
						return;
					}

					if (pathParamCount == 1 && target.equals("device-image-attachment")) {
						doPutDeviceImageAttachment(pathElements[pos], req, resp, false);
						return;
					}

					if (pathParamCount == 1 && target.equals("device-image-attachment-async")) {
						doPutDeviceImageAttachment(pathElements[pos], req, resp, true);
						return;
					}

					if (pathParamCount == 2 && target.equals("device-metadata")) {
						doPutDeviceMetadata(pathElements[pos], pathElements[pos + 1], req, resp);
						return;
					}

					if (pathParamCount == 1 && target.equals("theme-resource-attachment")) {
						doPutThemeResourceAttachment(pathElements[pos], req, resp);
						return;
					}

					if (pathParamCount == 1 && target.equals("help-file-attachment")) {
						doPutHelpFileAttachment(pathElements[pos], req, resp);
						return;
					}
				}

				// Only "agent" needs the DEVICE function. "agent-async", "async-cancel" and
				// "blackhole" below have no address-function check here.
				if (allowedFunctions.contains(WebServerConfig.AddressFunction.DEVICE) && pathParamCount == 1 && target.equals("agent")) {
					doPutAgentUpload(pathElements[pos], req, resp);
					return;
				}

				if (pathParamCount == 1 && target.equals("agent-async")) {
					doPutAgentAsyncUpload(pathElements[pos], req, resp);
					return;
				}

				// This target exists only while running under JUnit; in any other run it falls
				// through to 404.
				if (pathParamCount == 0 && target.equals("async-cancel") && OsUtil.RUNNING_IN_JUNIT) {
					doAsyncCancelUpload(req, resp);
					return;
				}

				if ((pathParamCount == 0) && (target.equals("blackhole"))) {
					doPutIntoBlackhole(req, resp);
					return;
				}
			}
		}

		// Every unmatched path, a null path, or a wrong parameter count ends here with a bare 404.
		resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * Expects "chunk/<fileId>/<chunkId>/<target>/<param>" after the optional worker element.
	 * Example: "/chunk/f1/c2/attachment/42" splits into 6 elements, enters with pos=2, passes the
	 * length check (6 >= 2 + 4), and then reaches target "attachment" with pathParamCount 1.
	 */
	private void doPutChunk(String[] pathElements, int pos, HttpServletRequest req, HttpServletResponse resp) {
		try {
			// The Content-MD5 header is required before any lookup; doUploadAttachmentChunk later
			// compares it with the digest of the stored chunk bytes.
			if (StringUtil.isEmpty(req.getHeader("Content-MD5"))) {
				LOG.warn("Missing Content-MD5 header for chunk upload");
				sendResponse(resp, 400, "Missing content checksum");
				return;
			}

			if (pathElements.length < pos + 4) {
				LOG.warn("Not enough parameters for chunk upload");
				sendResponse(resp, 400, "Not enough parameters for chunk upload");
				return;
			}

			String fileId = pathElements[pos++];
			String chunkId = pathElements[pos++];

			ChunkedAttachmentUploadFile file = getLogic().attachmentUploadLogic().getFile(fileId);
			if (file == null) {
				LOG.warn("File not found for chunk upload: %s", fileId);
				sendResponse(resp, 404, "File not found");
				return;
			}

			AttachmentChunk chunk = file.getChunk(chunkId);
			if (chunk == null) {
				LOG.warn("Chunk not found for chunk upload: %s", chunkId);
				sendResponse(resp, 404, "Chunk not found");
				return;
			}

			if (chunk.isComplete()) {
				LOG.warn("Chunk already uploaded: %s", chunkId);
				sendResponse(resp, 400, "Chunk already uploaded");
				return;
			}

			// Only Queued or Failed chunks are accepted. Failed is allowed so that a client can
			// retry a chunk whose checksum or write failed.
			if (chunk.getStatus() != UploadStatus.Queued && chunk.getStatus() != UploadStatus.Failed) {
				LOG.warn("Chunk at wrong status for upload: %s", chunk.getStatus());
				sendResponse(resp, 400, "Chunk at wrong status : " + chunk.getStatus());
				return;
			}

			// Marked InProgress before dispatch; each handler path later sets Complete or Failed
			// on the chunk.
			chunk.setStatus(UploadStatus.InProgress);

			String target = pathElements[pos++].toLowerCase();
			int pathParamCount = pathElements.length - pos;
			if (pathParamCount == 1 && target.equals("device-image-attachment")) {
				doPutDeviceImageAttachmentChunk(pathElements[pos], req, resp, file, chunk);
				return;
			}

			if (pathParamCount == 1 && target.equals("device-image-attachment-async")) {
				doPutDeviceImageAttachmentAsync(pathElements[pos], req, resp, file, chunk);
				return;
			}

			if (pathParamCount == 1 && target.equals("attachment")) {
				doPutIncidentAttachmentChunk(pathElements[pos], req, resp, file, chunk);
				return;
			}

			// No handler matched, so the chunk is marked Failed. Only the four whole-file targets
			// get a 404 text; for any other target no status is set here.
			chunk.setStatus(UploadStatus.Failed);
			if (target.equals("video") ||
			target.equals("device-metadata") ||
			target.equals("theme-resource-attachment") ||
			target.equals("help-file-attachment")) {
				sendResponse(resp, 404, "Chunk upload not available");
			}

		} catch (Throwable e) {
			LOG.error(e, "Unexpected error uploading chunked attachment, "
			+ "fileId=%s, chunkId=%s", pathElements[pos - 2], pathElements[pos - 1]);
			sendResponse(resp, 500, "Error uploading chunked attachment : " + e.getMessage());
		}
	}

	private void doPutDeviceImageAttachmentAsync(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) {
		try {
			// The subscription headers are validated before the body is read, so a bad
			// subscription or feed fails the chunk without storing anything.
			ASyncImageAttchmentValidation headers = validateAsyncImageAttachmentHeaders(req, resp);
			if (headers == null) {
				chunk.setStatus(UploadStatus.Failed);
				return;
			}

			LOG.info("Device image upload starting, subscription ID: %s, feed ID: %s", headers.subId(), headers.fc().getFeedId());
			headers.subscription().imageStatusUpdated(DeviceImagesResource.DeviceImageUploadStatus.UPLOADING);

			// A null result means a response was already sent and the chunk was marked Failed.
			PutAttachmentHeader result = doUploadAttachmentChunk(parentAttachmentId, req, resp, uploadFile, chunk);
			if (result == null) return;

			// The client gets its 200 as soon as the chunk is stored; the result of reassembly and
			// parsing reaches it only through the subscription.
			sendResponse(resp, 200, null);

			if (uploadFile.update()) {
				// The session is taken on the request thread and handed to the task. If reassembly
				// returns null, handleDeviceAttachmentAsync also reports "No attachment" to the
				// subscription.
				HttpSession session = req.getSession(true);
				executor.execute(() -> {
					AttachedFile completedAttachment = reconstituteAttachmentASync(session, resp, uploadFile, chunk, result, headers.subscription());
					handleDeviceAttachmentAsync(parentAttachmentId, session, completedAttachment, headers.subscription());
				});
			}
		} catch (Throwable e) {
			LOG.error(e, "Error uploading chunked attachment, "
			+ "fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
			sendResponse(resp, 500, "Error uploading chunked attachment");
		}
	}

	private void doPutIncidentAttachmentChunk(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) {
		try {
			PutAttachmentHeader result = doUploadAttachmentChunk(parentAttachmentId, req, resp, uploadFile, chunk);
			if (result == null) return;

			// When update() returns true, the write inside reconstituteAttachment sends the
			// response; every other chunk is answered 200 here.
			if (uploadFile.update()) {
				reconstituteAttachment(req, resp, uploadFile, chunk, result);
			} else {
				sendResponse(resp, 200, null);
			}
		} catch (Throwable e) {
			LOG.error(e, "Error uploading chunked attachment, "
			+ "fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
			sendResponse(resp, 500, "Error uploading chunked attachment");
		}
	}

	private void doPutDeviceImageAttachmentChunk(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) {
		try {
			PutAttachmentHeader result = doUploadAttachmentChunk(parentAttachmentId, req, resp, uploadFile, chunk);
			if (result == null) return;

			if (uploadFile.update()) {
				// For the chunk that completes the upload, the reassembled file is parsed as a
				// device image and the parse result is written as the response.
				AttachedFile completedAttachment = reconstituteAttachment(req, resp, uploadFile, chunk, result);
				handleDeviceAttachment(req, resp, completedAttachment);
			} else {
				sendResponse(resp, 200, null);
			}
		} catch (Throwable e) {
			LOG.error(e, "Error uploading chunked attachment, "
			+ "fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
			sendResponse(resp, 500, "Error uploading chunked attachment");
		}
	}

	/**
	 * Streams the stored chunks back through ChunkedAttachmentInputStream into the parent
	 * attachment, using the same checks and space reservation as a whole upload, and hashes the
	 * bytes with SHA-256. The hash is compared case-insensitively with the checksum declared for
	 * the upload file. On a mismatch the method returns null before cleanupChunkedFile runs;
	 * otherwise the chunk files are cleaned up whether or not the write succeeded.
	 */
	private AttachedFile reconstituteAttachment(HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk, PutAttachmentHeader result) throws IOException {
		try (ChunkedAttachmentInputStream inputStream = new ChunkedAttachmentInputStream(getLogic(), uploadFile)) {
			StreamDigester digester = new StreamDigester("SHA-256");
			AttachedFile completedAttachment = doPutAttachmentWithInputStream(result.file, req.getSession(), uploadFile.getSize(), resp, inputStream, digester, null);
			if (completedAttachment != null) {
				if (!StringUtil.areEqualIgnoringCase(uploadFile.getChecksum(), digester.digest())) {
					LOG.error("Attachment checksum mismatch for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
					sendResponse(resp, 400, "Attachment checksum mismatch");
					return null;
				}

				LOG.info("Checksum verified for attachment %s", completedAttachment.getIdentifier());
			}

			getLogic().attachmentUploadLogic().cleanupChunkedFile(uploadFile);
			return completedAttachment;
		}
	}

	/**
	 * Async form of reconstituteAttachment: failures are reported to the subscription rather than
	 * the response. The finally block runs cleanupChunkedFile in every case, including a checksum
	 * mismatch and an IOException, and the method returns null on any failure.
	 */
	private AttachedFile reconstituteAttachmentASync(HttpSession session, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk, PutAttachmentHeader result, DeviceImagesResource.DeviceImageSubscription subscription) {
		AttachedFile completedAttachment = null;
		try (ChunkedAttachmentInputStream inputStream = new ChunkedAttachmentInputStream(getLogic(), uploadFile)) {
			StreamDigester digester = new StreamDigester("SHA-256");
			completedAttachment = doPutAttachmentWithInputStream(result.file, session, uploadFile.getSize(), resp, inputStream, digester, subscription);
			if (completedAttachment != null) {
				if (!StringUtil.areEqualIgnoringCase(uploadFile.getChecksum(), digester.digest())) {
					String message = String.format("Attachment checksum mismatch for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
					LOG.error(message);
					subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_BAD_REQUEST, message));
					return null;
				}
				LOG.info("Checksum verified for attachment %s", completedAttachment.getIdentifier());
			}
		} catch (IOException e) {
			String message = String.format("Error reconstituting chunked attachment, fileId=%s", uploadFile.getFileId());
			LOG.error(e, message);
			subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message));
			return null;
		} finally {
			getLogic().attachmentUploadLogic().cleanupChunkedFile(uploadFile);
		}

		return completedAttachment;
	}

	/**
	 * This writes one chunk into its own AttachedFile with isChunk set to true. No space is
	 * reserved or released for the chunk here (it was reserved when the upload was set up), and no
	 * 200 is sent here. The chunk ends as Complete only when its MD5 matches the Content-MD5
	 * header; otherwise it is marked Failed so that it can be retried.
	 */
	private PutAttachmentHeader doUploadAttachmentChunk(String parentAttachmentId, HttpServletRequest req, HttpServletResponse resp, ChunkedAttachmentUploadFile uploadFile, AttachmentChunk chunk) throws IOException {
		// Checks login, the numeric id and Content-Length against the parent attachment id. The
		// body itself goes to the chunk's own AttachedFile, not to result.file.
		PutAttachmentHeader result = getAndVerifyPutAttachmentHeader(parentAttachmentId, req, resp);
		if (result == null) {
			chunk.setStatus(UploadStatus.Failed);
			return null;
		}

		AttachedFile file = chunk.getChunkAttachedFile();
		// The digester wraps the file-store output stream, so the MD5 covers exactly the bytes
		// that were written.
		StreamDigester digester = new StreamDigester("MD5");
		chunk.setStatus(UploadStatus.InProgress);
		// isChunk=true tells writeAttachment not to send a 200 and not to release reserved space
		// on failure.
		AttachedFile attachment = writeAttachment(file, req.getSession(), result.length(), resp, req.getInputStream(), getLogic(), file.getIdentifier(), true, digester, null);
		if (attachment == null) {
			chunk.setStatus(UploadStatus.Failed);
			sendResponse(resp, 500, "Error storing attachment");
			return null;
		}

		if (!StringUtil.areEqualIgnoringCase(req.getHeader("Content-MD5"), digester.digest())) {
			chunk.setStatus(UploadStatus.Failed);
			LOG.error("Checksum mismatch for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
			sendResponse(resp, 400, "Chunk checksum mismatch");
			return null;
		}

		LOG.info("Checksum verified for chunked upload, fileId=%s, chunkId=%s", uploadFile.getFileId(), chunk.getChunkId());
		chunk.setStatus(UploadStatus.Complete);
		return result;
	}

	private boolean isWorkerDesignator(String pathElement) {
		// True for any non-empty element whose first character is 'w', for example "w", "w3" or
		// "worker".
		return (pathElement != null) && (pathElement.length() != 0) && (pathElement.charAt(0) == 'w');
	}

	/**
	 * Requires VIDEO_IMPORT permission. A video id that is not numeric gets a 404 rather than a
	 * 400.
	 */
	private void doPutVideo(String videoIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!checkImportPermission(req, resp)) {
			return;
		}

		long videoId;
		try {
			videoId = Long.parseLong(videoIdStr);
		} catch (NumberFormatException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		putVideoFile(videoId, req, resp);
	}

	private void doPutDeviceMetadata(String deviceId, String fileName, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!checkImportPermission(req, resp)) return;
		// -1 means the client sent no Content-Length, for example with chunked transfer encoding;
		// the import needs the length in advance.
		long length = req.getContentLengthLong();
		if (length == -1) {
			sendResponse(resp, 400, "Uploads must specify Content-Length header");
			return;
		}

		Logic logic = getLogic();
		Device device;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// The first device whose display id matches is used. The read-only context is closed
			// before the long-running import starts.
			device = ctxt.db.devices.findByDisplayId(deviceId).stream().findFirst().orElse(null);
			if (device == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}

		try {
			DeviceController deviceController = logic.deviceLogic().findDeviceController(device);
			AuditUser user = getVisit(req).getAuditEntryUser();
			AuditSession session = AuditSession.from(user, req);
			// The import reads the request body directly. Any final state other than sDone is
			// reported as a 500 with the download status text.
			DownloadImpl importFile = ImportFileUtil.importFile(deviceController, fileName, length, req.getInputStream(), null, session, null);
			if (importFile.getState() != DownloadState.sDone) {
				sendResponse(resp, 500, importFile.getStatus().toString());
				} else {
				sendResponse(resp, 200, "Import complete");
			}
		} catch (FileStoreUnavailableException e) {
			sendResponse(resp, 500, "File space unavailable");
			} catch (InterruptedException e) {
			sendResponse(resp, 500, "Upload interrupted");
		}
	}

	private void doPutAgentUpload(String uploadId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ExternalAgentDownloadStreamManager streamManager = getLogic().deviceLogic().getAgentDownloadStreamManager();
		// A timeout of 0 disables the async timeout, so the request stays open until the stream
		// manager runs the callback, however long the transfer takes.
		AsyncContext async = req.startAsync();
		async.setTimeout(0);
		ServletInputStream sis = req.getInputStream();
		streamManager.handleUpload(uploadId, sis, new Runnable() {
			@Override
			public void run() {
				async.complete();
			}
		});
	}

	private void doPutAgentAsyncUpload(String requestId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AsyncContext async = req.startAsync();
		async.setTimeout(0);
		ServletInputStream sis = req.getInputStream();
		// The request thread returns at once. The registry owns the stream, and its callback
		// completes the request; the readAllBytes flag it passes is ignored.
		getLogic().gridLogic().getDownloadRequestRegistry().incomingStream(requestId, sis, true,
		req.getHeader(HEADER_GRID_REDIRECT) != null, readAllBytes -> async.complete());
	}

	private void doAsyncCancelUpload(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AsyncContext async = req.startAsync();
		async.setTimeout(0);
		ServletInputStream sis = req.getInputStream();
		// Setting a ReadListener switches the stream to non-blocking mode. Because these callbacks
		// do nothing, no thread ever blocks on or reads the body before the scheduled complete.
		sis.setReadListener(new ReadListener() {
			@Override
			public void onDataAvailable() {
			}

			@Override
			public void onAllDataRead() {
			}

			@Override
			public void onError(Throwable t) {
			}
		});

		// complete the request without having read its body
		getLogic().scheduleLongTask(() -> async.complete(), 1, TimeUnit.MILLISECONDS);
	}

	private void doPutIncidentAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp)
	throws IOException {
		// The returned attachment is discarded; doPutAttachment and writeAttachment have already
		// sent the response.
		doPutAttachment(attachmentIdStr, req, resp);
	}

	private void doPutDeviceImageAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp, boolean async)
	throws IOException {
		if (async) {
			// In async mode the subscription headers are checked before the body is read. The
			// write still answers the HTTP request itself, and the parse result goes to the
			// subscription.
			ASyncImageAttchmentValidation headers = validateAsyncImageAttachmentHeaders(req, resp);
			if (headers == null) return;

			LOG.info("Device image upload starting, subscription ID: %s, feed ID: %s", headers.subId(), headers.fc().getFeedId());
			headers.subscription().imageStatusUpdated(DeviceImagesResource.DeviceImageUploadStatus.UPLOADING);

			AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);
			handleDeviceAttachmentAsync(attachmentIdStr, req.getSession(true), attachment, headers.subscription());
		} else {
			AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);
			handleDeviceAttachment(req, resp, attachment);
		}
	}

	private ASyncImageAttchmentValidation validateAsyncImageAttachmentHeaders(HttpServletRequest req, HttpServletResponse resp) {
		// Checks run in a fixed order, and each failure sends a 400 unless stated otherwise: both
		// headers present; numeric subscription id; a non-temporary visit (401); a feed manager
		// for the session; the named feed; and a DeviceImageSubscription with that id in the feed.
		if (req.getHeader("X-Upload-Subscription-Id") == null || req.getHeader("X-Upload-Feed-Id") == null) {
			sendResponse(resp, 400, "No subscription or feed id");
			return null;
		}

		int subId;
		try {
			subId = Integer.parseInt(req.getHeader("X-Upload-Subscription-Id"));
		} catch (NumberFormatException ex) {
			sendResponse(resp, 400, "Non number subscription id");
			return null;
		}

		PssVisit visit = getVisit(req);
		// A missing or temporary visit is answered with 401 and returns null.
		if (visit == null || visit.isTemporary()) {
			sendResponse(resp, 401, null);
			return null;
		}
		SessionFeedsManager feedManager = getLogic().feedsLogic().getManager(req.getSession());
		if (feedManager == null) {
			sendResponse(resp, 400, "No feed manager");
			return null;
		}

		FeedController fc = feedManager.getFeed(req.getHeader("X-Upload-Feed-Id"));
		if (fc == null) {
			sendResponse(resp, 400, "No feed");
			return null;
		}

		DeviceImagesResource.DeviceImageSubscription subscription = fc.findSubscription(subId, DeviceImagesResource.DeviceImageSubscription.class);
		if (subscription == null) {
			sendResponse(resp, 400, "No subscription");
			return null;
		}
		return new ASyncImageAttchmentValidation(subId, fc, subscription);
	}

	/**
	 * Carries the three values that validation looked up, so callers need not resolve them again.
	 */
	private record ASyncImageAttchmentValidation(int subId, FeedController fc, DeviceImagesResource.DeviceImageSubscription subscription) {}

	/**
	 * A null attachment means an error response was already sent, so nothing is written. Otherwise
	 * the reply is the ADTO as JSON on success, or the error text with the result's status.
	 */
	void handleDeviceAttachment(HttpServletRequest req, HttpServletResponse resp, AttachedFile attachment) throws IOException {
		// Check to see if the attachment was uploaded properly.
		if (attachment != null) {
			DeviceImageAttachmentUploadResult result = doPutDeviceImageAttachmentUpload(attachment, req.getSession(true));
			if (result.getSuccessDeviceImageAdto() != null) {
				sendAdtoResponse(resp, result.getStatusCode(), result.getSuccessDeviceImageAdto());
				} else {
				sendResponse(resp, result.getStatusCode(), result.getErrorMessage());
			}
		}
	}

	/**
	 * Parsing runs on the executor. The subscription first sees PROCESSING and then either the
	 * parse result or, if anything is thrown, a 400 "Unparseable device image file." A null
	 * attachment is reported at once as a 400.
	 */
	void handleDeviceAttachmentAsync(String attachmentIdStr, HttpSession session, AttachedFile attachment, DeviceImagesResource.DeviceImageSubscription subscription) {
		// Check to see if the attachment was uploaded properly.
		if (attachment != null) {
			LOG.info("Found attachment '%s', about to schedule parsing task", attachment.getOriginalFileName());
			Runnable imageParseTask = () -> {
				try {
					LOG.info("Beginning parse task for device image '%s'", attachment.getOriginalFileName());
					subscription.imageStatusUpdated(DeviceImagesResource.DeviceImageUploadStatus.PROCESSING);
					DeviceImageAttachmentUploadResult result = doPutDeviceImageAttachmentUpload(attachment, session);
					subscription.imageAttachmentUpdated(result);
					LOG.info("Completed parse task for device image '%s', success = %s", attachment.getOriginalFileName(), result.getSuccessDeviceImageAdto() != null);
				} catch (Throwable e) {
					LOG.error(e, "Unable to process device image %s", attachment.getOriginalFileName());
					subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_BAD_REQUEST, "Unparseable device image file."));
				}
			};
			executor.execute(imageParseTask);
			} else {
			LOG.error("No attachment found to parse, attachment ID: %s", attachmentIdStr);
			subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_BAD_REQUEST, "No attachment"));
		}
	}

	private DeviceImageAttachmentUploadResult doPutDeviceImageAttachmentUpload(AttachedFile attachment, HttpSession session) throws IOException {
		// The locked file is opened only to read and parse the image, and the lock is released
		// when the method returns.
		try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(attachment)) {
			if (file == null) {
				return new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to find uploaded file.");
			}

			try {
				DeviceImageFile deviceImageFile = DeviceImageFile.create(file, attachment.getOriginalFileName(), null);
				// The parsed metadata is stored in the session before the duplicate check, so it
				// is set even when the result is a 409.
				AttachedFiles.setAttachedFileMetadata(session, attachment.getId(), new AttachedFileWithMetadata(attachment, deviceImageFile));
				try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
					// Duplicates are detected by the image id parsed from the file, not by its
					// name, and the 409 text names the existing image.
					DeviceImage existing = ctxt.db.deviceImages.getByImageId(deviceImageFile.getId(), false);
					if (existing != null) {
						return new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_CONFLICT, "This image has already been imported as '" + existing.getName() + "'");
					}
				}

				DeviceImage deviceImage = new DeviceImage(attachment, deviceImageFile);
				DeviceImageAdto adto = new DeviceImageAdto(deviceImage);
				SettingsController settings = getLogic().getSettings();
				adto.isDefault = getLogic().deviceLogic().images().wouldSelectAsNewDefault(deviceImage);
				// Default selection can be edited only when the setting to always use the latest
				// firmware is off.
				adto.canEditDefault = !settings.getFirmwareUseLatestByDefault();

				// Use device image upgrade warning if any of the device controller auto upgrades setting is enabled.
				if (Arrays.asList(DeviceImage.DEVICE_IMAGE_TYPES).contains(adto.imageType) && settings.isFirmwareAutoUpgradeEnabled()
				|| (DeviceImage.DeviceImageType.dock_controller == adto.imageType && settings.isDcAutoUpgradeEnabled()
				|| DeviceImage.DeviceImageType.edge_controller == adto.imageType && settings.isEcAutoUpgradeEnabled())) {
					// Example: with use-latest-by-default on, the warning shows only when this
					// image would become the new default.
					adto.showUpgradeWarning = !settings.getFirmwareUseLatestByDefault() || adto.isDefault;
				}
				return new DeviceImageAttachmentUploadResult(adto, HttpServletResponse.SC_OK, null);
			} catch (InvalidImageException e) {
				LOG.error(e, "Unable to process device image %s", attachment.getOriginalFileName());
				return new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_BAD_REQUEST, "Unparseable device image file.");
			}
		}
	}

	/**
	 * After the upload succeeds, the method answers with a ThemeResourceAdto built from the stored
	 * attachment. A lock on the file is taken only to confirm that the file exists.
	 */
	private void doPutThemeResourceAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);

		// Check to see if the attachment was uploaded properly.
		if (attachment != null) {
			boolean success = false;
			try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(attachment)) {
				if (file == null) {
					sendResponse(resp, 500, "Unable to find uploaded file.");
					return;
				}

				ThemeResourceAdto adto = new ThemeResourceAdto(attachment.getOriginalFileName(), attachment);
				sendAdtoResponse(resp, 200, adto);
				success = true;
			} finally {
				// Whenever success was not set, this sends a bare 200.
				if (!success) {
					sendResponse(resp, 200, null);
				}
			}
		}
	}

	/**
	 * Same flow as doPutThemeResourceAttachment, but the reply carries a HelpFileAttachmentAdto.
	 */
	private void doPutHelpFileAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AttachedFile attachment = doPutAttachment(attachmentIdStr, req, resp);

		// Check to see if the attachment was uploaded properly.
		if (attachment != null) {
			boolean success = false;
			try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(attachment)) {
				if (file == null) {
					sendResponse(resp, 500, "Unable to find uploaded file.");
					return;
				}

				HelpFileAttachmentAdto adto = new HelpFileAttachmentAdto(attachment.getOriginalFileName(), attachment);
				sendAdtoResponse(resp, 200, adto);
				success = true;
			} finally {
				if (!success) {
					sendResponse(resp, 200, null);
				}
			}
		}
	}

	/**
	 * Returns null whenever a response has already been sent for a failure.
	 */
	private AttachedFile doPutAttachment(String attachmentIdStr, HttpServletRequest req, HttpServletResponse resp)
	throws IOException {
		PutAttachmentHeader result = getAndVerifyPutAttachmentHeader(attachmentIdStr, req, resp);
		if (result == null) return null;

		return doPutAttachment2(result.file, req, result.length, resp);
	}

	/**
	 * Checks run in order: a logged-in visit (401), a numeric id (404), and Content-Length present
	 * (400). The attachment lookup may return null, which doPutAttachmentWithInputStream later
	 * turns into a 404.
	 */
	private PutAttachmentHeader getAndVerifyPutAttachmentHeader(String attachmentIdStr,
	HttpServletRequest req, HttpServletResponse resp) {
		PssVisit visit = getVisit(req);
		if (visit == null || !visit.allowLoggedInAccess()) {
			sendResponse(resp, 401, null);
			return null;
		}

		long attachmentId;
		try {
			attachmentId = Long.parseLong(attachmentIdStr);
		} catch (NumberFormatException e) {
			sendResponse(resp, 404, null);
			return null;
		}

		long length = req.getContentLengthLong();
		if (length == -1) {
			sendResponse(resp, 400, "Uploads must specify Content-Length header");
			return null;
		}

		AttachedFile file;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			file = ctxt.db.attachedFiles.getById(attachmentId);
		}

		return new PutAttachmentHeader(length, file);
	}

	private record PutAttachmentHeader(long length, AttachedFile file) {}

	/**
	 * An IOException from getInputStream becomes a 500; errors raised during the write are handled
	 * inside writeAttachment.
	 */
	private AttachedFile doPutAttachment2(AttachedFile file, HttpServletRequest req, long fileSize, HttpServletResponse resp) {
		try {
			return doPutAttachmentWithInputStream(file, req.getSession(), fileSize, resp, req.getInputStream(), null, null);
		} catch (IOException e) {
			LOG.error("Error writing attachment: %s", e.getMessage());
			sendResponse(resp, 500, "Error storing attachment");
			return null;
		}
	}

	/**
	 * Checks run in order: the attachment exists (404), it belongs to this session (403), it is
	 * not already uploaded (409), the size is within the maximum (400), and space can be reserved
	 * (503 or 507). Each failure goes to the response when subscription is null, and to the
	 * subscription otherwise.
	 */
	private AttachedFile doPutAttachmentWithInputStream(AttachedFile file, HttpSession session, long fileSize, HttpServletResponse resp, InputStream inputStream, StreamDigester digester, DeviceImagesResource.DeviceImageSubscription subscription) {
		if (file == null) {
			if (subscription == null) {
				sendResponse(resp, 404, "Attachment not found");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_NOT_FOUND, "Attachment not found"));
			}
			return null;
		}

		if (!AttachedFiles.hasAttachedFile(session, file.getId())) {
			LOG.warn("Attachment %s (%s bytes) does not belong to this session", file.getIdentifier(), fileSize);
			if (subscription == null) {
				sendResponse(resp, 403, "Attachment does not belong to this session");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_FORBIDDEN, "Attachment does not belong to this session"));
			}
			return null;
		}

		if (file.isUploaded()) {
			LOG.info("Attachment %s (%s bytes) already uploaded", file.getIdentifier(), fileSize);
			if (subscription == null) {
				sendResponse(resp, 409, "Attachment has already been uploaded");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_CONFLICT, "Attachment has already been uploaded"));
			}
			return null;
		}

		Logic logic = getLogic();
		long maxAttachmentSize = logic.getInitSettings().getMaxAttachmentSize();
		// Example: with a 10485760-byte maximum, a Content-Length of 10485761 is rejected before
		// any space is reserved or any byte is read.
		if (fileSize > maxAttachmentSize) {
			LOG.warn("Attachment %s (%s bytes) exceeds maximum size (%s bytes)", file.getIdentifier(), fileSize,
			maxAttachmentSize);
			if (subscription == null) {
				sendResponse(resp, 400, "Attachment was too big");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_BAD_REQUEST, "Attachment was too big"));
			}
			return null;
		}

		try {
			// The AttachedFile returned here replaces file, and it is this object that
			// writeAttachment later writes to and unreserves.
			file = logic.reserveSpaceForAttachment(file, fileSize);
		} catch (FileStoreUnavailableException e) {
			LOG.warn("File space unavailable for attachment %s (%s bytes): %s", file.getIdentifier(), fileSize,
			e.getMessage());
			if (subscription == null) {
				sendResponse(resp, 503, "Broken file space unavailable");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Broken file space unavailable"));
			}
			return null;
		} catch (FilesystemFull e) {
			LOG.warn("No space available for attachment %s (%s bytes)", file.getIdentifier(), fileSize);
			if (subscription == null) {
				sendResponse(resp, SC_INSUFFICIENT_STORAGE, "No space available for attachment");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, SC_INSUFFICIENT_STORAGE, "No space available for attachment"));
			}
			return null;
		}

		return writeAttachment(file, session, fileSize, resp, inputStream, logic, file.getIdentifier(), false, digester, subscription);
	}

	/**
	 * This returns the stored file on success and null on failure. On success the file is marked
	 * uploaded and its session metadata is refreshed. On failure, space is released only for
	 * non-chunk writes: a chunk's space, reserved when the upload was set up, stays for its retry.
	 * A 200 is sent only for a synchronous write that is not a chunk.
	 */
	AttachedFile writeAttachment(AttachedFile file, HttpSession session, long fileSize, HttpServletResponse resp, InputStream inputStream, Logic logic, String fileIdentifier, boolean isChunk, StreamDigester digester, DeviceImagesResource.DeviceImageSubscription subscription) {
		long startTime = System.currentTimeMillis();
		boolean success = false;
		String type = isChunk ? "attachment chunk" : "attachment";

		// Exclusive access to the store file is held for the whole copy; failing to get the lock
		// becomes a 500 and leaves success false.
		try (ExclusiveFileStoreFile f = logic.getExclusiveFileStoreFile(file)) {
			LOG.info("Writing %s (%s) %s (%s bytes)", type, file.getAttachmentType(), fileIdentifier, fileSize);
			// When a digester is given, it wraps the output so that its digest covers every byte
			// written.
			try (OutputStream fos = digester != null? digester.eat(f.write()) : f.write()) {
				// The first callback only records the time. After that, a line is logged when at
				// least 10 s have passed and the percentage has changed. Example: callbacks at 0
				// s, 5 s (30%) and 12 s (55%) log only at 12 s, and the next line needs 22 s or
				// later.
				Progress progress = new Progress(fileSize, null, new Progress.Monitor() {
					private long lastLogMillis = 0;
					private final long total = fileSize;
					private long lastPercent = 0;

					@Override
					public void progress(Progress progress) {
						long now = System.currentTimeMillis();

						if (lastLogMillis == 0) {
							lastLogMillis = now;
							return;
						}

						int percent = progress.getPercentDone();
						if (percent == lastPercent) return;

						// Log progress at most once every 10 seconds
						if ((now - lastLogMillis) >= 10000) {
							LOG.info("Copied %d%% of %s bytes for %s %s", percent, total, type, fileIdentifier);
							lastLogMillis = now;
							lastPercent = percent;
						}
					}
				});
				int writeBufferSize = 8192;
				IoUtil.copyInputStreamToOutputStream(inputStream, fos, writeBufferSize, progress);
				success = true;
				// A chunk or a subscription-based write sends no 200 here: chunk callers reply
				// themselves, and async callers report through the subscription.
				if (!isChunk && subscription == null) sendResponse(resp, 200, null);
			} catch (IOException e) {
				// The partial file is deleted so that a failed write leaves no stored bytes
				// behind.
				f.deleteNow();
				LOG.error("Error writing %s to file %s: %s", type, f, e.getMessage());

				if (subscription == null) {
					sendResponse(resp, 500, "Error storing attachment");
					} else {
					subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error storing attachment"));
				}
			}
		} catch (FileStoreLockException e) {
			LOG.error("Couldn't acquire lock on attachment file: %s", e.getMessage());

			if (subscription == null) {
				sendResponse(resp, 500, "Couldn't acquire lock on attachment file");
				} else {
				subscription.imageAttachmentUpdated(new DeviceImageAttachmentUploadResult(null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Couldn't acquire lock on attachment file"));
			}
		} finally {
			// On failure, space is released only for whole writes and null is returned. On
			// success, the file is marked uploaded and the session metadata is pointed at this
			// updated object.
			if (!success) {
				if (!isChunk) logic.unreserveSpaceForAttachment(file);
				file = null;
				} else {
				LOG.info("%s written (%s) %s (%s bytes) in %s ms", type, file.getAttachmentType(), fileIdentifier,
				fileSize, (System.currentTimeMillis() - startTime));
				logic.attachmentUploaded(file);

				// A copy is needed because file is reassigned in this method and so cannot be
				// captured by the lambda.
				AttachedFile finalFile = file;
				finalFile.setUploaded(true);
				AttachedFiles.updateAttachedFileMetadata(session, file.getId(), am -> am.setAttachedFile(finalFile));
			}
		}

		return file;
	}

	private void doPutIntoBlackhole(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		long length = req.getContentLengthLong();
		if (length == -1) {
			sendResponse(resp, 400, "Uploads must specify Content-Length header");
			return;
		}

		// The length is checked up front, before any concurrency slot is taken.
		if (length > BLACK_HOLE_MAX_BYTES) {
			sendResponse(resp, 400, "You cannot black-hole more the " + BLACK_HOLE_MAX_DESC + " of data");
			return;
		}

		// Increment-then-check lets concurrent requests race without a lock. Example with a limit
		// of 2: a third caller sees 3 > 2, undoes its increment back to 2, and gets a 400.
		if (blackholeCount.incrementAndGet() > BLACK_HOLE_MAX_CONCURRENT) {
			blackholeCount.decrementAndGet();
			sendResponse(resp, 400, "You cannot have more than " + BLACK_HOLE_MAX_CONCURRENT
			+ " concurrent black-hole requests");
			return;
		}

		// The catch treats NullOutputStream.OverflowException as a body longer than the declared
		// length and answers 413. The body is discarded, and only a byte count and an MD5 are
		// kept.
		try (NullOutputStream nos = new NullOutputStream(length);
		DigestOutputStream dos = new DigestOutputStream(nos,
		DigestController.createDigester(Digest.DigestType.MD5)))
		{
			long startNanos = System.nanoTime();
			IoUtil.copyInputStreamToOutputStream(req.getInputStream(), dos, 8192);
			long elapsedNanos = System.nanoTime() - startNanos;
			if (elapsedNanos == 0) elapsedNanos = 1; // avoid division by zero
			long bytes = nos.getCount();
			String md5 = DigestController.toHexString(dos.getMessageDigest().digest());

			// Bits per second = bytes * 8 * 1e9 / ns. Example: 1,000,000 bytes in 5e8 ns gives
			// 16,000,000 bits/S. Given the 100 MiB cap, the product stays below the long limit
			// (104857600 * 8e9 is about 8.4e17).
			LOG.info("Dropped %s/%s bytes into black hole in %smS (%s bits/S), MD5 %s", bytes, length,
			elapsedNanos / 1000000, (bytes * 8 * 1000000000L / elapsedNanos), md5);
		} catch (NullOutputStream.OverflowException e) {
			LOG.error("Error dropping upload into black hole: %s", e.getMessage());
			sendResponse(resp, 413, "Cannot accept more than " + length + " bytes");
			return;
		} catch (IOException e) {
			LOG.error("Error dropping upload into black hole: %s", e.getMessage());
			sendResponse(resp, 500, "Error dropping data into black hole");
			return;
		} finally {
			// Runs for every request that passed the concurrency check, which keeps the count
			// balanced with its increment.
			blackholeCount.decrementAndGet();
		}

		// all good, looks like a large upload to the client
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	/**
	 * Checks run in order before any body is read: the video exists (404), has no content yet, is
	 * not marked for deletion and is not expunged (409 each), has a device, and the request has a
	 * Content-Length (400).
	 */
	private void putVideoFile(long videoId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Logic logic = getLogic();
		VideoFileProvider videoFileProvider = logic.dependencyResolver().getInstanceOf(VideoFileProvider.class);

		VideoFile vf = videoFileProvider.getVideoFile(videoId);
		if (vf == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Validate that we don't overwrite an existing video.
		if (vf.isContentOkay()) {
			sendResponse(resp, 409, "Video already uploaded");
			return;
		}

		if (vf.isDeletionRequested()) {
			sendResponse(resp, 409, "Video has been deleted");
			return;
		}

		if (vf.getDeletionTimeStamp() != null) {
			sendResponse(resp, 409, "Video has been expunged");
			return;
		}

		if (vf.getDevice() == null) {
			sendResponse(resp, 400, "Video has no associated device");
			return;
		}

		long length = req.getContentLengthLong();
		if (length == -1) {
			sendResponse(resp, 400, "Uploads must specify Content-Length header");
			return;
		}

		GeoLocation location = null;
		String locationHeader = StringUtil.trimToNull(req.getHeader(HEADER_LOCATION));
		if (locationHeader != null) {
			try {
				// Example: "51.5,-0.12" gives latitude 51.5 and longitude -0.12, and any parts
				// after the second are ignored. A missing comma or a value that is not a number is
				// caught as a Throwable and answered with a 400.
				String[] parts = locationHeader.split(",");
				location = new GeoLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
			} catch (Throwable t) {
				sendResponse(resp, 400, "Video location lat/lng format error");
				return;
			}
		}

		try {
			// The device controller is looked up or created from the video's device id, and the
			// body is imported under the video's name.
			DeviceController deviceController = logic.deviceLogic().findOrAddDeviceController(vf.getDevice().getLongId());
			AuditUser user = getVisit(req).getAuditEntryUser();
			AuditSession auditSession = AuditSession.from(user, req);
			DownloadImpl importFile
			        = ImportFileUtil.importFile(deviceController, vf.getName(), length, req.getInputStream(), location, auditSession, null);
			if (importFile.getState() != DownloadState.sDone) {
				// An import abandoned as too large gets a 413 with a localisable message key; any
				// other failure gets a 500 with the status text.
				if (importFile.getAbandonCause() == DownloadStatus.AbandonCause.FileTooLarge) {
					sendAdtoResponse(resp, 413, new ErrorAdto(null, "importVideoErrorImageTooLargeMessage", null));
					} else {
					sendResponse(resp, 500, importFile.getStatus().toString());
				}
				} else {
				sendResponse(resp, 200, "Import complete");
			}
		} catch (FileStoreUnavailableException e) {
			sendResponse(resp, 500, "File space unavailable");
			} catch (InterruptedException e) {
			sendResponse(resp, 500, "Upload interrupted");
		}
	}

	/**
	 * The status and headers are set before the body is written. Write errors are only logged,
	 * because the caller has nothing left to report them to.
	 */
	private static void sendAdtoResponse(HttpServletResponse resp, int responseCode, Object adto) {
		resp.setContentType("text/json");
		resp.setCharacterEncoding("UTF-8");
		resp.setStatus(responseCode);
		byte[] data = StringUtil.toUtf8(GSON.toJson(adto));
		try {
			resp.getOutputStream().write(data);
			resp.getOutputStream().flush();
		} catch (IOException io) {
			LOG.error("Error writing response: " + io.getMessage());
		}
	}

	private static void addCrossOriginHeaders(HttpServletRequest req, HttpServletResponse resp) {
		// Allows any origin and echoes back whatever request headers the preflight asked for.
		resp.addHeader("Access-Control-Allow-Origin", "*");
		String reqHdrs = req.getHeader("Access-Control-Request-Headers");
		if (reqHdrs != null) {
			resp.addHeader("Access-Control-Allow-Headers", reqHdrs);
		}
	}

	/**
	 * A missing visit gets a 401 with a message; a visit without VIDEO_IMPORT gets a bare 403.
	 */
	private boolean checkImportPermission(HttpServletRequest req, HttpServletResponse resp) {
		PssVisit visit = getVisit(req);
		if (visit == null) {
			sendResponse(resp, 401, "Cannot import without authorisation");
			return false;
		}
		if (!visit.hasPermission(PssPermission.VIDEO_IMPORT)) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}

		return true;
	}

	private PssVisit getVisit(HttpServletRequest req) {
		return PssVisit.get(req, true, false);
	}
}
