package com.albenex.pss.manager.model;

import org.hibernate.annotations.Type;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.export.TvNorm;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * An export of an incident's footage and metadata through an export profile: the job is queued,
 * run (and for upload profiles uploaded), and ends succeeded, failed, cancelled or deleted. The
 * output is a directory named by the signature in a file space.
 *
 * <p>The choices made when the job was created (title pages, watermark, footage kinds, ...) are
 * kept as bits in the content flags, resolved from the profile and the user's overrides.
 */
@Entity
@Table(name = "export_job", uniqueConstraints = @UniqueConstraint(columnNames = { "signature" }))
public class ExportJob extends SerializableHibernateEntity implements FileSpaceObject {
    private static final long serialVersionUID = 1L;

    /** Content flag: each clip starts with a title page. */
    public static final int FLAG_TITLE_PAGES = 0x1;
    /** Content flag: an overlay is rendered onto the converted footage. */
    public static final int FLAG_OVERLAY = 0x2;
    /** Content flag: the original footage is included. */
    public static final int FLAG_ORIGINAL_FOOTAGE = 0x4;
    /** Content flag: confidential metadata is included. */
    public static final int FLAG_CONFIDENTIAL_METADATA = 0x8;
    /** Content flag: a DVD is made in NTSC, not PAL. */
    public static final int FLAG_NTSC_DVD = 0x10;
    /** Content flag: an evidence export writes a single file per clip. */
    public static final int FLAG_FILE_PER_CLIP = 0x20;
    /** Content flag: GPS metadata is included. */
    public static final int FLAG_GPS_METADATA = 0x40;
    /** Content flag: the footage is watermarked (set on old DVD and MP4 jobs by the upgrade). */
    public static final int FLAG_WATERMARK = 0x80;
    /** Content flag: the converted footage is included (set on every job made before profiles). */
    public static final int FLAG_CONVERTED_FOOTAGE = 0x100;
    /** Content flag: a run that writes no output. */
    public static final int FLAG_SIMULATED = 0x200;

    /** Length of the signatures made by {@link #generateSignature()}. */
    private static final int SIGNATURE_LENGTH = 10;

    /** The life of a job. Stored by ordinal (see AddExportJobState): keep the order. */
    public enum ExportJobState {
        QUEUED, UPLOADING, SUCCEEDED, FAILED, CANCELLED, DELETED, AWAITING_CONFIRMATION,
        /** Queued, but its video is still being written (in-car recordings). */
        AWAIT_VIDEO;
    }

    /** The order in which queued jobs run. Stored by ordinal (see AddExportJobPriority). */
    public enum ExportJobPriority {
        LOW, NORMAL, HIGH;
    }

    /** The disc media a DVD export is written for. */
    public enum ExportDvdMedia {
        /** Single-layer recordable DVD (4.7 GB). */
        DVDR(4_707_319_808L);

        /** Bytes the medium holds. */
        public final long capacity;

        ExportDvdMedia(long capacity) {
            this.capacity = capacity;
        }
    }

    /** The state of a web stream made from an export, as reported by a remote site. */
    public enum WebStreamStatus {
    }

    private String signature;
    private String description;
    private String createdBy;
    private PssUserOrGroup owner;
    private ExportProfile profile;
    private ExportJobState state = ExportJobState.QUEUED;
    private ExportJobPriority priority = ExportJobPriority.NORMAL;
    private Date jobCreationTimeStamp;
    private Date jobCompletionTimeStamp;
    private Date jobDeletionTimeStamp;
    private Date retryAfterTimeStamp;
    private int failedRetryCount;
    private String errorMessage;
    private String errorStack;
    private String nonFilespaceDirName;
    private String downloadFilename;
    private int contentFlags;
    private boolean automatic;
    private boolean forDmzExportServer;
    private String uuid;
    private String url;
    private long[] selectedClipIds;
    private Incident incident;
    private VideoFile videoFile;
    private ExportRecording exportRecording;
    private CCVaultUploadRecord ccVaultIncidentUploadRecord;
    private FileSpace fileSpace;
    private Long size;
    private List<ExportJobExportFile> uploadFiles = new ArrayList<>();
    private List<ExportJobExportFile> exportFiles = new ArrayList<>();
    private transient JobProgress progress = new JobProgress();

    public ExportJob() {
    }

    /**
     * A new queued job of the profile. The content flags come from the profile; where the profile
     * lets the user choose, the overrides (may be null) decide.
     */
    public ExportJob(ExportProfile profile, ExportProfileOverrides overrides, String description, String createdBy,
            String nonFilespaceDirName, PssUserOrGroup owner) {
        this.profile = profile;
        this.description = description;
        this.createdBy = createdBy;
        this.nonFilespaceDirName = nonFilespaceDirName;
        this.owner = owner;
        this.jobCreationTimeStamp = new Date();
        this.uuid = UUID.randomUUID().toString();
        this.signature = generateSignature();
        if (profile != null) {
            boolean o = overrides != null;
            setFlag(FLAG_TITLE_PAGES, choose(profile.getTitlePages(), o ? overrides.includeTitlePages : null));
            setFlag(FLAG_OVERLAY, choose(profile.getOverlay(), o ? overrides.includeOverlay : null));
            setFlag(FLAG_WATERMARK, choose(profile.getApplyWatermark(), o ? overrides.includeWatermark : null));
            setFlag(FLAG_ORIGINAL_FOOTAGE, choose(profile.getOriginalFootage(), o ? overrides.includeOriginalFootage : null));
            setFlag(FLAG_CONFIDENTIAL_METADATA,
                    choose(profile.getConfidentialMetadata(), o ? overrides.includeConfidentialMetadata : null));
            setFlag(FLAG_NTSC_DVD, choose(profile.getNtscDvd(), o ? overrides.ntscDvd : null));
            setFlag(FLAG_FILE_PER_CLIP, choose(profile.getFilePerClip(), null));
            setFlag(FLAG_CONVERTED_FOOTAGE, choose(profile.getConvertedFootage(), o ? overrides.includeConvertedFootage : null));
        }
        if (overrides != null) {
            setFlag(FLAG_GPS_METADATA, Boolean.TRUE.equals(overrides.includeGpsMetadata));
            setFlag(FLAG_SIMULATED, overrides.simulatedExport);
            this.selectedClipIds = overrides.getSelectedClipIds();
        }
    }

    /** The profile's default, or the user's choice where the profile lets the user choose. */
    private static boolean choose(ExportProfile.OptionalExportBool option, Boolean choice) {
        if (option == null || !option.isApplicable()) {
            return false;
        }
        if (option.isEditable() && choice != null) {
            return choice;
        }
        return option.getDefault();
    }

    /** A new random signature for a job. */
    public static String generateSignature() {
        return StringUtil.generateSignature(SIGNATURE_LENGTH);
    }

    /** Sets the signature of a job that has none yet. */
    @Transient
    public void assignSignature(String signature) {
        assert this.signature == null;
        this.signature = signature;
    }

    @NotNull
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    public PssUserOrGroup getOwner() {
        return owner;
    }

    public void setOwner(PssUserOrGroup owner) {
        this.owner = owner;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "export_profile_id")
    public ExportProfile getProfile() {
        return profile;
    }

    public void setProfile(ExportProfile profile) {
        this.profile = profile;
    }

    /** The type of the job's profile, or null without a profile. */
    @Transient
    public ExportProfileType getProfileType() {
        return profile == null ? null : profile.getType();
    }

    /** Whether the profile's type uploads its output. */
    @Transient
    public boolean getRequiresUpload() {
        ExportProfileType type = getProfileType();
        return type != null && type.getRequiresUpload();
    }

    @NotNull
    @Enumerated(EnumType.ORDINAL)
    public ExportJobState getState() {
        return state;
    }

    public void setState(ExportJobState state) {
        this.state = state;
    }

    @NotNull
    @Enumerated(EnumType.ORDINAL)
    public ExportJobPriority getPriority() {
        return priority;
    }

    public void setPriority(ExportJobPriority priority) {
        this.priority = priority;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCreationTimeStamp() {
        return jobCreationTimeStamp;
    }

    public void setJobCreationTimeStamp(Date jobCreationTimeStamp) {
        this.jobCreationTimeStamp = jobCreationTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCompletionTimeStamp() {
        return jobCompletionTimeStamp;
    }

    public void setJobCompletionTimeStamp(Date jobCompletionTimeStamp) {
        this.jobCompletionTimeStamp = jobCompletionTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobDeletionTimeStamp() {
        return jobDeletionTimeStamp;
    }

    public void setJobDeletionTimeStamp(Date jobDeletionTimeStamp) {
        this.jobDeletionTimeStamp = jobDeletionTimeStamp;
    }

    /** When a failed job is retried automatically; null when no retry is due. */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getRetryAfterTimeStamp() {
        return retryAfterTimeStamp;
    }

    public void setRetryAfterTimeStamp(Date retryAfterTimeStamp) {
        this.retryAfterTimeStamp = retryAfterTimeStamp;
    }

    /** How many automatic retries the job has had since it last failed by hand. */
    public int getFailedRetryCount() {
        return failedRetryCount;
    }

    public void setFailedRetryCount(int failedRetryCount) {
        this.failedRetryCount = failedRetryCount;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    /** The directory outside the file spaces that the output goes to, or null. */
    public String getNonFilespaceDirName() {
        return nonFilespaceDirName;
    }

    public void setNonFilespaceDirName(String nonFilespaceDirName) {
        this.nonFilespaceDirName = nonFilespaceDirName;
    }

    public String getDownloadFilename() {
        return downloadFilename;
    }

    public void setDownloadFilename(String downloadFilename) {
        this.downloadFilename = downloadFilename;
    }

    /** The name a download is given: the stored one, else the output file name. */
    @Transient
    public String getDownloadFilenameSafe() {
        return StringUtil.isEmpty(downloadFilename) ? getOutputFilename() : downloadFilename;
    }

    /** The name of the output file in the job's directory. */
    @Transient
    public String getOutputFilename() {
        ExportProfileType type = getProfileType();
        if (type == ExportProfileType.VIDEO_DVD) {
            return "export-" + signature + ".iso";
        }
        if (type == ExportProfileType.VIDEO_MP4) {
            return "export-" + signature + ".mp4";
        }
        return "export-" + signature + ".zip";
    }

    /** Whether the output is one file that is downloaded as it is, not zipped. */
    @Transient
    public boolean producesSingleFile() {
        ExportProfileType type = getProfileType();
        return type == ExportProfileType.VIDEO_DVD || type == ExportProfileType.VIDEO_MP4;
    }

    public int getContentFlags() {
        return contentFlags;
    }

    public void setContentFlags(int contentFlags) {
        this.contentFlags = contentFlags;
    }

    private boolean hasFlag(int flag) {
        return (contentFlags & flag) != 0;
    }

    private void setFlag(int flag, boolean value) {
        contentFlags = value ? contentFlags | flag : contentFlags & ~flag;
    }

    @Transient
    public boolean includeTitlePages() {
        return hasFlag(FLAG_TITLE_PAGES);
    }

    @Transient
    public boolean useWatermark() {
        return hasFlag(FLAG_WATERMARK);
    }

    @Transient
    public boolean getIncludeConfidentialMetadata() {
        return hasFlag(FLAG_CONFIDENTIAL_METADATA);
    }

    @Transient
    public boolean getIncludeOverlay() {
        return hasFlag(FLAG_OVERLAY);
    }

    /** Latest progress of a running job, shown in the UI; not stored. */
    @Transient
    public JobProgress getProgress() {
        return progress;
    }

    public boolean updateProgress(String message, int percentComplete) {
        return progress.update(message, percentComplete);
    }

    @Transient
    public boolean getIncludeOriginalFootage() {
        return hasFlag(FLAG_ORIGINAL_FOOTAGE);
    }

    @Transient
    public boolean getIncludeConvertedFootage() {
        return hasFlag(FLAG_CONVERTED_FOOTAGE);
    }

    @Transient
    public boolean getEvidenceExportSingleFilePerClip() {
        return hasFlag(FLAG_FILE_PER_CLIP);
    }

    @Transient
    public boolean shouldIncludeGpsMetadata() {
        return hasFlag(FLAG_GPS_METADATA);
    }

    @Transient
    public boolean isSimulatedExport() {
        return hasFlag(FLAG_SIMULATED);
    }

    /** The TV norm of a DVD export. */
    @Transient
    public TvNorm getTvNorm() {
        return hasFlag(FLAG_NTSC_DVD) ? TvNorm.NTSC : TvNorm.PAL;
    }

    /** Whether the incident's composite clip is exported (with converted footage). */
    @Transient
    public boolean shouldExportCompositeClip() {
        return getIncludeConvertedFootage();
    }

    /** Whether the single clips are exported too when a composite clip is. */
    @Transient
    public boolean shouldExportNonCompositeClipsIfCompositePresent() {
        return getEvidenceExportSingleFilePerClip();
    }

    /** Whether the profile encrypts the output, so that it may only be downloaded with a password. */
    @Transient
    public boolean isEncryptedExport() {
        return profile != null && profile.isEncrypt();
    }

    /** Whether the job was made by the server, not by a user. */
    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /** Whether the job is retrieved through the DMZ export server. */
    @Column(name = "for_dmz_export_server")
    public boolean isForDmzExportServer() {
        return forDmzExportServer;
    }

    public void setForDmzExportServer(boolean forDmzExportServer) {
        this.forDmzExportServer = forDmzExportServer;
    }

    @Transient
    public void setIsForDmzExportServer(boolean forDmzExportServer) {
        this.forDmzExportServer = forDmzExportServer;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** Where the output can be reached, such as a media URL; null when none is known. */
    @JdbcTypeCode(Types.CLOB)
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The ids of the clips chosen for the export; null for all clips. */
    @Type(SelectedClipIdsUserType.class)
    public long[] getSelectedClipIds() {
        return selectedClipIds;
    }

    public void setSelectedClipIds(long[] selectedClipIds) {
        this.selectedClipIds = selectedClipIds;
    }

    public static class SelectedClipIdsUserType extends JsonUserType<long[]> {
        public SelectedClipIdsUserType() {
            super(long[].class);
        }
    }

    /** The video files of the incident's clips with the ids; of all clips when ids is null. */
    @Transient
    public List<VideoFile> getVideoFiles(long[] clipIds) {
        List<VideoFile> files = new ArrayList<>();
        if (incident == null) {
            return files;
        }
        for (IncidentVideoClip clip : incident.getClips()) {
            if (clipIds == null || contains(clipIds, clip.getId())) {
                files.addAll(clip.getVideoFiles());
            }
        }
        return files;
    }

    private static boolean contains(long[] ids, Long id) {
        if (id == null) {
            return false;
        }
        for (long i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "incident_id")
    public Incident getIncident() {
        return incident;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_file_id")
    public VideoFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "export_recording_id")
    public ExportRecording getExportRecording() {
        return exportRecording;
    }

    public void setExportRecording(ExportRecording exportRecording) {
        this.exportRecording = exportRecording;
    }

    @Type(CCVaultUploadRecord.CCVaultUploadRecordUserType.class)
    @Column(name = "cc_vault_incident_upload_record")
    public CCVaultUploadRecord getCcVaultIncidentUploadRecord() {
        return ccVaultIncidentUploadRecord;
    }

    public void setCcVaultIncidentUploadRecord(CCVaultUploadRecord ccVaultIncidentUploadRecord) {
        this.ccVaultIncidentUploadRecord = ccVaultIncidentUploadRecord;
    }

    /** The files still to be uploaded, or uploaded, by an upload profile. */
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "export_job_upload_files", joinColumns = @JoinColumn(name = "export_job_id"))
    @OrderColumn(name = "idx")
    public List<ExportJobExportFile> getUploadFiles() {
        return uploadFiles;
    }

    public void setUploadFiles(List<ExportJobExportFile> uploadFiles) {
        this.uploadFiles = uploadFiles;
    }

    /** The files the job wrote, relative to its directory. */
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "export_job_export_files", joinColumns = @JoinColumn(name = "export_job_id"))
    @OrderColumn(name = "idx")
    public List<ExportJobExportFile> getExportFiles() {
        return exportFiles;
    }

    public void setExportFiles(List<ExportJobExportFile> exportFiles) {
        this.exportFiles = exportFiles;
    }

    /** Whether the job wrote a file with the relative path. */
    @Transient
    public boolean hasExportFile(String relativePath) {
        if (exportFiles == null) {
            return false;
        }
        for (ExportJobExportFile file : exportFiles) {
            if (StringUtil.areEqual(file.getRelativePath(), relativePath)) {
                return true;
            }
        }
        return false;
    }

    /** Deleted or cancelled by a user or the deletion policy. */
    @Transient
    public boolean isDeleted() {
        return jobDeletionTimeStamp != null;
    }

    /** Whether the job is waiting to run or running. */
    @Transient
    public boolean isRunning() {
        return state == ExportJobState.QUEUED || state == ExportJobState.UPLOADING;
    }

    /** Whether the job has reached an end state. */
    @Transient
    public boolean isFinished() {
        return state == ExportJobState.SUCCEEDED || state == ExportJobState.FAILED
                || state == ExportJobState.CANCELLED || state == ExportJobState.DELETED;
    }

    // FileSpaceObject

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id")
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    public void setFileSpace(FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }

    @Override
    @Column(nullable = true)
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Override
    @Transient
    public long safeGetSize() {
        return size == null ? 0 : size;
    }

    @Override
    @Transient
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.EXPORTS;
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        return true;
    }

    @Override
    @Transient
    public String getPath() {
        return signature;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.EXPORT_JOB;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        return isFinished();
    }

    @Override
    public String toString() {
        return String.format("ExportJob_%s, %s (%s)", getId(), signature, state);
    }

	/**
	 * The audit details line of an evidence upload that failed before any upload job existed, in
	 * the same " : " separated form as the upload job's failure line (owner, evidence id, file id,
	 * signature, file name, size, start time, error); the start time is unknown here.
	 */
	public String getDetailsForAuditLog(String evidenceId, String fileId, String signature, String filename, long size, String error) {
		return String.format("%s : %s : %s : %s : %s : %s bytes : %s : %s",
				getOwner() != null ? getOwner().getUsername() : "n/a", evidenceId, fileId, signature, filename, size, "n/a", error);
	}
}
