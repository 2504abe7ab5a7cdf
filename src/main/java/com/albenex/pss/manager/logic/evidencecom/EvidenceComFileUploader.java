/*
 * Uploads one file to an evidence service as a chain of asynchronous steps: create the evidence
 * record, create a file entry, send the content through the chunk scheduler, complete the file,
 * then complete the evidence. Each step's callback starts the next step, and any failing step
 * completes the shared uploadFuture exceptionally. uploadFile starts the chain, blocks on that
 * future, and then writes the audit entry and the optional clip export status. Fields such as
 * upload, evidenceId, incident and uploadJob are filled in along the chain. uploadFuture can
 * complete only once, so each instance serves a single upload.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportException;
import com.albenex.pss.manager.logic.evidencecom.chunker.EvidenceComChunkUploadScheduler;
import com.albenex.pss.manager.logic.evidencecom.chunker.UploadJob;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceMetadataDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.IngestionDto;
import com.albenex.pss.manager.logic.evidencecom.dto.MediaTypeDto;
import com.albenex.pss.manager.logic.evidencecom.dto.MimeTypeDto;
import com.albenex.pss.manager.logic.evidencecom.dto.VideoTypeDto;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.MimeTypesUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class EvidenceComFileUploader {
	private static final Log LOG = Log.makeLog();
	/**
	 * Fixed to UTC so the literal 'Z' in the pattern is accurate; output has millisecond
	 * precision, e.g. seconds and millis render as "05.250".
	 */
	public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final Logic logic;
	private final EvidenceComChunkUploadScheduler chunkUploader;
	private final EvidenceComSession session;

	/**
	 * Completed normally only by handleCompleteEvidenceResult and exceptionally by whichever step
	 * fails first; uploadFile blocks on it.
	 */
	private final CompletableFuture<Void> uploadFuture = new CompletableFuture<>();

	private EvidenceComUpload upload;
	/**
	 * Generated once per instance and placed in both the evidence creation and completion
	 * requests, because both are built by buildEvidenceCreationRequest.
	 */
	private final String evidenceKey = UUID.randomUUID().toString();
	/**
	 * Sent in both the file creation and file completion requests, so the two requests carry the
	 * same ingestion key.
	 */
	private final String fileKey = UUID.randomUUID().toString();

	/**
	 * Set by handleCreateEvidenceResult; file creation, file completion and evidence completion
	 * all address this id.
	 */
	private String evidenceId;
	private Incident incident;
	private UploadJob uploadJob;
	private String targetFileName;

	public EvidenceComFileUploader(Logic logic, EvidenceComChunkUploadScheduler chunkUploader, final EvidenceComSession session) {
		this.logic = logic;
		this.chunkUploader = chunkUploader;
		this.session = session;
	}

	CompletableFuture<Void> getUploadFuture() {
		return uploadFuture;
	}

	/**
	 * Creates the evidence-file representation, uploads the file, and handles errors.
	 */
	public void uploadFile(EvidenceComUpload u) {
		// Must be assigned before createEvidence, which logs upload.targetFileName, and before the
		// later steps, which read upload's size and metadata.
		upload = u;
		Throwable error = null;

		try {
			// Returns once the creation request is issued; the remaining steps run in callbacks
			// and end by completing uploadFuture.
			createEvidence(u.targetFileName);

			// Wait for the upload to complete
			uploadFuture.get();

			// Audit
			if (session.getExportJob().getProfile().isIncidentClipExportTracking()) {
				// Clip export status is recorded only when the export profile enables tracking.
				logic.exportLogic().updateClipExportStatus(session.getExportJob(), upload.metadata.getIncidentVideoClip(), TrackedExportStatus.YES);
			}
			// uploadJob is non-null here because uploadFuture completes normally only after the
			// chunk upload and both completion steps succeeded.
			logic.auditLogic().logAudit(
					AuditEntryBuilder
							.createWithoutSession()
							.withAffectedExportJob(session.getExportJob()),
					AuditTemplateType.EVIDENCE_COM_EVIDENCE_UPLOADED,
					uploadJob.details(incident.getSignature(), null));
		} catch (final InterruptedException e) {
			LOG.error("Interrupted while waiting for file upload to complete");
			error = e;
		} catch (final Throwable e) {
			// Failures from uploadFuture.get arrive wrapped in an ExecutionException, so the cause
			// is kept to record the step's own reason.
			LOG.error("Failed to upload file: %s", e.getMessage());
			error = e.getCause() != null ? e.getCause() : e;
		}

		if (error != null) {
			// Audit
			if (session.getExportJob().getProfile().isIncidentClipExportTracking()) {
				logic.exportLogic().updateClipExportStatus(session.getExportJob(), upload.metadata.getIncidentVideoClip(), TrackedExportStatus.FAIL);
			}
			// uploadJob is still null when evidence or file creation failed. In that case the
			// details are built from the export job with the evidenceId known so far (null if
			// evidence creation failed) and "n/a" in the second position.
			if (uploadJob != null) {
				logic.auditLogic().logAudit(
						AuditEntryBuilder
								.createWithoutSession()
								.withAffectedExportJob(session.getExportJob()),
						AuditTemplateType.EVIDENCE_COM_EVIDENCE_FAILED,
						uploadJob.details(incident.getSignature(), error));
			} else {
				logic.auditLogic().logAudit(
						AuditEntryBuilder
								.createWithoutSession()
								.withAffectedExportJob(session.getExportJob()),
						AuditTemplateType.EVIDENCE_COM_EVIDENCE_FAILED,
						session.getExportJob().getDetailsForAuditLog(
								evidenceId,
								"n/a",
								incident.getSignature(),
								upload.targetFileName,
								upload.size,
								error.getMessage()));
			}
			// Rethrown after auditing so the caller sees the failure, with the original reason
			// kept as the cause.
			throw new Error("Failed to upload file: " + error.getMessage(), error);
		}
	}

	void createEvidence(String targetFileName) {
		LOG.info("Creating evidence for upload: %s : %s", session.getExportJob().getSignature(), upload.targetFileName);
		this.targetFileName = targetFileName;
		// Loads the incident by id; its properties feed the metadata helpers and its signature is
		// used in logs and audit details.
		incident = logic.getIncident(session.getExportJob().getIncident().getId());

		final EvidenceCreationRequestDto request = buildEvidenceCreationRequest(new EvidenceCreationRequestDto());
		// The callback continues the chain; nothing after this call waits for it.
		logic.evidenceComLogic().createEvidence(session, request, 0, this::handleCreateEvidenceResult);
	}

	void handleCreateEvidenceResult(AsyncResult<EvidenceResponseDto> createEvidenceResult) {
		if (createEvidenceResult.failed()) {
			// A failed result without a cause gets a generic ExportException, so uploadFuture
			// always completes with a non-null reason.
			final Throwable reason = createEvidenceResult.cause() != null ? createEvidenceResult.cause() : new ExportException("Error during evidence creation. See logs.");
			LOG.error("Failed to create evidence for upload: %s : %s", session.getExportJob().getSignature(), reason.getMessage());
			uploadFuture.completeExceptionally(reason);
		} else {
			final EvidenceResponseDto evidence = createEvidenceResult.result();
			evidenceId = evidence.id;
			// evidenceId must be stored before createFile, because the file is created under this
			// evidence.
			createFile();
		}
	}

	void createFile() {
		final FileCreationRequestDto creationRequest = new FileCreationRequestDto();
		creationRequest.name = upload.targetFileName;
		creationRequest.size = upload.size;
		creationRequest.ingestion = new IngestionDto();
		creationRequest.ingestion.uniqueKey = this.fileKey;

		creationRequest.mediaType = new MediaTypeDto();
		// The content type comes from the target file name's extension. A "video" prefix selects
		// the video media type with a duration; anything else goes under other.
		final String mimeType = MimeTypesUtil.standardFileUploadMimeTypes().getContentType(upload.targetFileName);
		if (mimeType.startsWith("video")) {
			creationRequest.mediaType.video = new VideoTypeDto();
			creationRequest.mediaType.video.mimeType = mimeType;

			if (upload.hasMetadata()) {
				if (upload.metadata.hasIncidentVideoClip()) {
					// Clip duration in milliseconds, trimmed to the clip's own start and end; see
					// calculateClipDuration.
					creationRequest.mediaType.video.duration = calculateClipDuration(upload.metadata.getIncidentVideoClip());
				} else if (upload.metadata.hasVideoFile()) {
					// Converts seconds to milliseconds, e.g. 12.5 s becomes 12500, truncating any
					// fraction of a millisecond.
					creationRequest.mediaType.video.duration = (long) (upload.metadata.getVideoFile().getDurationInSeconds() * 1000);
				}
			}
		} else {
			creationRequest.mediaType.other = new MimeTypeDto();
			creationRequest.mediaType.other.mimeType = mimeType;
		}

		logic.evidenceComLogic().createFile(session, evidenceId, creationRequest, 0, this::handleCreateFileResult);
	}

	void handleCreateFileResult(AsyncResult<FileResponseDto> createFileResult) {
		// processUploadJob declares Throwable, so this catch completes uploadFuture instead of
		// leaving uploadFile blocked forever.
		try {
			if (createFileResult.failed()) {
				final Throwable reason = createFileResult.cause() != null ? createFileResult.cause() : new ExportException("Error during file creation. See logs.");
				LOG.error("Failed to create file for upload: %s", reason.getMessage());
				uploadFuture.completeExceptionally(reason);
			} else {
				final FileResponseDto fileResponse = createFileResult.result();
				processUploadJob(fileResponse.id);
			}
		} catch (final Throwable e) {
			LOG.error(e, "Failed to upload file: %s", e.getMessage());
			uploadFuture.completeExceptionally(e);
		}
	}

	void processUploadJob(String fileId) throws Throwable {
		// Kept in a field so uploadFile can build audit details from it on success or failure.
		uploadJob = new UploadJob(session, evidenceId, fileId, upload);

		// The lambda carries fileId forward, because the completion step needs it and the
		// scheduler result carries no value.
		this.chunkUploader.processUploadJob(uploadJob, (res) -> handleProcessUploadJobResult(fileId, res));
	}

	void handleProcessUploadJobResult(String fileId, AsyncResult<Void> res) {
		if (res.failed()) {
			final Throwable reason = res.cause() != null ? res.cause() : new ExportException("Error during file upload. See logs.");
			LOG.error("Failed to upload file: %s", reason.getMessage());
			uploadFuture.completeExceptionally(reason);
			return;
		}

		// File completion is requested only after every chunk was reported uploaded.
		completeFile(session, fileId);
	}

	/**
	 * Calculates the duration value to be included for a video clip.
	 */
	long calculateClipDuration(final IncidentVideoClip clip) {
		// Requires a non-empty file list, since get(0) is read unconditionally. Both offsets are
		// measured from the first file's start. Example: two 60 s files starting at T, clip from
		// T+10 s to T+100 s: start offset 10000, end offset 100000, duration 90000. With only the
		// start offset it would be 120000 − 10000 = 110000.
		final List<VideoFile> videoFiles = clip.getVideoFiles();
		Long clipStartTimeMs = null;
		Long clipEndTimeMs = null;
		if (!DateUtil.areEqual(videoFiles.get(0).getStartTimeStamp(), clip.getStartTimeStamp())) {
			// Include start offset
			clipStartTimeMs = Math.max(0, clip.getStartTimeStamp().getTime() - videoFiles.get(0).getStartTimeStamp().getTime());
		}
		if (!DateUtil.areEqual(videoFiles.get(videoFiles.size() - 1).getEndTimeStamp(), clip.getEndTimeStamp())) {
			// Include end offset
			clipEndTimeMs = clip.getEndTimeStamp().getTime() - videoFiles.get(0).getStartTimeStamp().getTime();
		}
		// Default when the clip spans all files exactly: the sum of the file durations, converted
		// from seconds to milliseconds.
		long duration = (long) (videoFiles.stream().mapToDouble(VideoFile::getDurationInSeconds).sum() * 1000);
		if (clipStartTimeMs != null || clipEndTimeMs != null) {
			if (clipStartTimeMs != null && clipEndTimeMs != null) {
				duration = clipEndTimeMs - clipStartTimeMs;
			} else if (clipStartTimeMs != null) {
				// Remove offset from full duration
				duration = duration - clipStartTimeMs;
			} else {
				// Just end offset
				duration = clipEndTimeMs;
			}
		}
		return duration;
	}

	void completeFile(EvidenceComSession session, String fileId) {
		final FileCompletionRequestDto completionRequest = new FileCompletionRequestDto();
		completionRequest.ingestion = new IngestionDto();
		// Reuses the file key from createFile so the completion request matches the same
		// ingestion.
		completionRequest.ingestion.uniqueKey = this.fileKey;

		logic.evidenceComLogic().completeFile(session, evidenceId, fileId, completionRequest, 0, (res) -> handleCompleteFileResult(session, res));
	}

	void handleCompleteFileResult(EvidenceComSession session, AsyncResult<FileResponseDto> res) {
		if (res.failed()) {
			final Throwable reason = res.cause() != null ? res.cause() : new ExportException("Error during file completion. See logs.");
			LOG.error("Failed to complete file upload: %s", reason.getMessage());
			uploadFuture.completeExceptionally(reason);
			return;
		}

		// Evidence completion starts only after the file completion succeeded.
		completeEvidence(session);
	}

	void completeEvidence(EvidenceComSession session) {
		// Rebuilt from the current incident, upload and settings rather than copied from the
		// creation request.
		final EvidenceCompletionRequestDto completionRequest = buildEvidenceCompletionRequest();
		logic.evidenceComLogic().completeEvidence(session, evidenceId, completionRequest, 0, this::handleCompleteEvidenceResult);
	}

	void handleCompleteEvidenceResult(AsyncResult<EvidenceResponseDto> res) {
		if (res.failed()) {
			final Throwable reason = res.cause() != null ? res.cause() : new ExportException("Error during evidence completion. See logs.");
			LOG.error("Failed to complete evidence: %s", reason.getMessage());
			uploadFuture.completeExceptionally(reason);
			return;
		}

		// Releases the uploadFuture.get call in uploadFile on the success path.
		uploadFuture.complete(null);
	}

	/**
	 * Fills the passed request in place, which lets buildEvidenceCompletionRequest reuse it for
	 * its subclass. Relies on createEvidence having set targetFileName and incident; otherwise the
	 * title and custom-field lookups have nothing to read.
	 */
	EvidenceCreationRequestDto buildEvidenceCreationRequest(final EvidenceCreationRequestDto request) {
		request.ingestion = new IngestionDto();
		request.ingestion.uniqueKey = this.evidenceKey;

		request.metadata = new EvidenceMetadataDto();
		request.metadata.setOwner(session.getOwnerId());
		applyRecordedOnToRequest(request);
		applyCrimeOrStormReferenceToRequest(request);
		applyCategoryToRequest(request);
		applyRecordingIdentifierToRequest(request);
		request.metadata.setTitle(targetFileName);
		applyBwvTagToRequest(request);
		// GPS points are added only when the export job asks for GPS metadata.
		if (session.getExportJob().shouldIncludeGpsMetadata()) {
			applyGpsPoiToRequest(request);
		}

		return request;
	}

	/**
	 * Adds the configured custom tag text as a tag to the metadata, if enabled.
	 */
	void applyBwvTagToRequest(final EvidenceCreationRequestDto request) {
		// Both the flag and a non-empty tag text are needed; either alone adds nothing.
		if (logic.getInitSettings().shouldPopulateEvidenceComBwvEvidenceTag()
				&& StringUtil.isNotEmpty(logic.getInitSettings().getEvidenceComCustomTagText())) {
			request.metadata.addTag(logic.getInitSettings().getEvidenceComCustomTagText());
		}
	}

	/**
	 * Try and apply included video starting GPS location as POI to the metadata.
	 */
	void applyGpsPoiToRequest(final EvidenceCreationRequestDto request) {
		// Uses the clip's first video file, or the single video file. The first geo fix found for
		// it becomes the point of interest, and nothing is added when there is no fix.
		if (upload.hasMetadata()) {
			VideoFile video = null;
			if (upload.metadata.hasIncidentVideoClip()) {
				video = upload.metadata.getIncidentVideoClip().getVideoFiles().stream().findFirst().orElse(null);
			} else if (upload.metadata.hasVideoFile()) {
				video = upload.metadata.getVideoFile();
			}
			if (video != null) {
				// The read-only context is closed by try-with-resources even if the lookup throws.
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					final GeoFixEntry location = ctxt.db.geoFixEntries.findFirst(video);
					if (location != null) {
						request.metadata.addPoi(location);
					}
				}
			}
		}
	}

	/**
	 * Applies the incident category to the metadata if configured. Should be the retention category.
	 */
	void applyCategoryToRequest(final EvidenceCreationRequestDto request) {
		final String categoryIdentifier = logic.getInitSettings().getEvidenceComCustomFieldRetentionCategoryIdentifier();
		// An unset identifier yields null from getCustomFieldValue, so the warning below is logged
		// in that case too.
		final String category = getCustomFieldValue(categoryIdentifier);
		if (StringUtil.isNotEmpty(category)) {
			request.metadata.addCategory(category);
		} else {
			LOG.warn("No category ('%s') found for incident: %s", categoryIdentifier, incident.getSignature());
		}
	}

	/**
	 * Applies the recordingIdentifier value to the metadata, if configured and the value is populated on the metadata.
	 */
	void applyRecordingIdentifierToRequest(final EvidenceCreationRequestDto request) {
		final String recordingIdMetadataIdentifier = logic.getInitSettings().getEvidenceComRecordingIdMetadataIdentifier();
		// Skipped entirely when no metadata key is configured or the upload has no metadata.
		if (StringUtil.isNotEmpty(recordingIdMetadataIdentifier) && upload.hasMetadata()) {
			String mediaId = null;
			if (upload.metadata.hasIncidentVideoClip() && !upload.metadata.getIncidentVideoClip().getVideoFiles().isEmpty()) {
				// The recording identifier is used only for multi-file clips that have one. A
				// single-file clip, or one without the identifier, uses the first file's URN.
				if (upload.metadata.getIncidentVideoClip().getVideoFiles().size() > 1
						&& upload.metadata.getIncidentVideoClip().getRecordingIdentifier() != null) {
					// Multiple video files and the recording identifier is populated
					mediaId = upload.metadata.getIncidentVideoClip().getRecordingIdentifier().toString();
				} else {
					// Otherwise use the URN of the first video file
					mediaId = upload.metadata.getIncidentVideoClip().getVideoFiles().get(0).getUrn();
				}
			} else if (upload.metadata.hasVideoFile()) {
				mediaId = upload.metadata.getVideoFile().getUrn();
			}

			if (mediaId != null) {
				request.metadata.addMetadata(recordingIdMetadataIdentifier, mediaId);
			} else {
				// Reached, for example, for a clip with no video files and no separate video file.
				LOG.warn("Recording ID wanted for metadata, but none found for incident: %s", incident.getSignature());
			}
		}
	}

	/**
	 * Apply crime-reference, storm-reference (as fallback), or the incident signature to the metadata. Falls back to the incident signature, if configured fields are not populated.
	 */
	void applyCrimeOrStormReferenceToRequest(final EvidenceCreationRequestDto request) {
		final String crimeReferenceIdentifier = logic.getInitSettings().getEvidenceComCustomFieldCrimeReferenceIdentifier();
		final String stormReferenceIdentifier = logic.getInitSettings().getEvidenceComCustomFieldStormReferenceIdentifier();
		final String crimeReference = getCustomFieldValue(crimeReferenceIdentifier);
		// Precedence is the crime reference, then the storm reference when the fallback is
		// enabled, then the incident signature.
		if (StringUtil.isNotEmpty(crimeReference)) {
			request.metadata.setExternalId(crimeReference);
		} else if (logic.getInitSettings().getEvidenceComStormReferenceFallbackEnabled()) {
			final String stormReference = getCustomFieldValue(stormReferenceIdentifier);
			if (StringUtil.isNotEmpty(stormReference)) {
				request.metadata.setExternalId(stormReference);
			} else {
				LOG.warn("No crime-reference ('%s') or storm-reference ('%s') found for incident: %s", crimeReferenceIdentifier, stormReferenceIdentifier, incident.getSignature());
			}
		}
		// The final fallback also covers the case where the storm fallback is disabled, so the
		// external id ends up as the signature whenever no reference is found.
		if (StringUtil.isEmpty(request.metadata.getExternalId())) {
			LOG.info("Using incident signature as external ID for incident: %s", incident.getSignature());
			request.metadata.setExternalId(incident.getSignature());
		}
	}

	/**
	 * Applies the start timestamp of a video clip or video file to the recordedOn field of the metadata.
	 */
	void applyRecordedOnToRequest(final EvidenceCreationRequestDto request) {
		if (upload.hasMetadata()) {
			if (upload.metadata.hasIncidentVideoClip()) {
				// A clip's own start time is used, not that of its first video file; formatted in
				// UTC through DATE_TIME_FORMAT.
				request.metadata.recordedOn = DATE_TIME_FORMAT.format(upload.metadata.getIncidentVideoClip().getStartTimeStamp().toInstant());
			} else if (upload.metadata.hasVideoFile()) {
				request.metadata.recordedOn = DATE_TIME_FORMAT.format(upload.metadata.getVideoFile().getStartTimeStamp().toInstant());
			}
		}
	}

	/** Wrapper for AXON completion API, that just pulls all current evidence metadata into a new request. */
	EvidenceCompletionRequestDto buildEvidenceCompletionRequest() {
		final EvidenceCompletionRequestDto request = new EvidenceCompletionRequestDto();
		// The creation builder fills the completion request, so every metadata field and the
		// evidence key are sent again at completion.
		buildEvidenceCreationRequest(request);
		return request;
	}

	String getCustomFieldValue(final String identifier) {
		if (StringUtil.isNotEmpty(identifier)) {
			// Returns the first incident property whose field name equals the identifier, rendered
			// by CustomFields.toString. Returns null when the identifier is empty or no property
			// matches.
			return incident
					.getProperties()
					.entrySet()
					.stream()
					.filter(f -> StringUtil.areEqual(identifier, f.getKey().getName()))
					.map(f -> CustomFields.toString(f.getKey(), f.getValue()))
					.findFirst()
					.orElse(null);
		}
		return null;
	}

}
