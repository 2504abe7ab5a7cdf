/*
 * Carries the results of analysing a recording from the analysis to the update of its stored
 * record. Every field is final and set once by the single constructor, and each getter returns its
 * field as given. The list, map and byte array are kept and handed out by reference, so a caller
 * that changes one changes what every later reader sees.
 */
package com.albenex.pss.manager.model;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.Ternary;

/**
 * What the analysis of a downloaded (or locally recorded) recording found out, for the update of its video file
 * record: times and identity of the recording, duration, operator, picture size and aspect, frame timing, codecs
 * (database values), transform, the frame-rate and audio checks, bookmarks, the digest of the file as written,
 * location, prerecording, media properties and asset info. Values not found are null (or 0/false).
 * <p>
 * The constructor's parameter order follows the video file update (VideoFileUpdater.updateAfterDownload).
 */
public class VideoDownloadInfo {

	private final Date recordingStartTime;
	private final Date fileStartTime;
	private final UUID recordingUuid;
	/**
	 * Position of the file within its recording; null when none was found, and VideoFile.update
	 * then keeps the stored index.
	 */
	private final Integer index;
	private final Long duration;
	/**
	 * Null likewise leaves the stored prerecord time unchanged in VideoFile.update.
	 */
	private final Integer prerecordSecs;
	private final Boolean endOfRecording;
	private final DeviceOperatorMetadata operatorMetadata;
	/**
	 * The picture sizes are primitives and use 0 when no picture was found; VideoFile.hasVideo
	 * counts a width or height of 0 as no video.
	 */
	private final int frameWidth;
	private final int frameHeight;
	private final VideoDar videoDar;
	/**
	 * Ticks of the 90 kHz clock per frame: 3000 gives 90000 / 3000 = 30 frames per second in
	 * VideoFile.getFps, and 0 gives 0.
	 */
	private final int ticksPerFrame;
	/**
	 * Codec database values, where 0 means the stream is absent.
	 */
	private final int videoCodec;
	private final int audioCodec;
	private final SimpleTransformMatrix transform;
	/**
	 * VideoFile stores TRUE and FALSE as a boolean, and OTHER or null as null, meaning not known.
	 */
	private final Ternary frameRateResult;
	private final Ternary audioCheckResult;
	private final List<BookmarkInfo> bookmarks;
	private final Long postBookmarkOffsetMillis;
	private final byte[] fileDigest;
	private final GeoLocation location;
	/**
	 * Where the prerecord part ends, in 90 kHz ticks from the start; a 5-second prerecord gives 5
	 * × 90000 = 450000.
	 */
	private final long prerecordTransition;
	private final boolean preRecording;
	private final Map<CustomField, Variant> mediaProps;
	private final String assetInfo;
	private final boolean routineRecording;

	/**
	 * Arguments are positional, and several neighbours share a type (the two int sizes, the two
	 * int codecs, the two Ternary checks). Swapped arguments still compile, so the order must stay
	 * matched to the caller.
	 */
	public VideoDownloadInfo(Date recordingStartTime, Date fileStartTime, UUID recordingUuid, Integer index, Long duration,
			Integer prerecordSecs, Boolean endOfRecording, DeviceOperatorMetadata operatorMetadata, int frameWidth,
			int frameHeight, VideoDar videoDar, int ticksPerFrame, int videoCodec, int audioCodec,
			SimpleTransformMatrix transform, Ternary frameRateResult, Ternary audioCheckResult, List<BookmarkInfo> bookmarks,
			Long postBookmarkOffsetMillis, byte[] fileDigest, GeoLocation location, long prerecordTransition,
			boolean preRecording, Map<CustomField, Variant> mediaProps, String assetInfo, boolean routineRecording) {
		this.recordingStartTime = recordingStartTime;
		this.fileStartTime = fileStartTime;
		this.recordingUuid = recordingUuid;
		this.index = index;
		this.duration = duration;
		this.prerecordSecs = prerecordSecs;
		this.endOfRecording = endOfRecording;
		this.operatorMetadata = operatorMetadata;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.videoDar = videoDar;
		this.ticksPerFrame = ticksPerFrame;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.transform = transform;
		this.frameRateResult = frameRateResult;
		this.audioCheckResult = audioCheckResult;
		this.bookmarks = bookmarks;
		this.postBookmarkOffsetMillis = postBookmarkOffsetMillis;
		this.fileDigest = fileDigest;
		this.location = location;
		this.prerecordTransition = prerecordTransition;
		this.preRecording = preRecording;
		this.mediaProps = mediaProps;
		this.assetInfo = assetInfo;
		this.routineRecording = routineRecording;
	}

	public Date getRecordingStartTime() {
		return recordingStartTime;
	}

	public Date getFileStartTime() {
		return fileStartTime;
	}

	public UUID getRecordingUuid() {
		return recordingUuid;
	}

	public Integer getIndex() {
		return index;
	}

	/** In ticks. */
	public Long getDuration() {
		return duration;
	}

	public Integer getPrerecordSecs() {
		return prerecordSecs;
	}

	public Boolean getEndOfRecording() {
		return endOfRecording;
	}

	public DeviceOperatorMetadata getOperatorMetadata() {
		return operatorMetadata;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public VideoDar getVideoDar() {
		return videoDar;
	}

	public int getTicksPerFrame() {
		return ticksPerFrame;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public SimpleTransformMatrix getTransform() {
		return transform;
	}

	public Ternary getFrameRateResult() {
		return frameRateResult;
	}

	public Ternary getAudioCheckResult() {
		return audioCheckResult;
	}

	public List<BookmarkInfo> getBookmarks() {
		return bookmarks;
	}

	public Long getPostBookmarkOffsetMillis() {
		return postBookmarkOffsetMillis;
	}

	/** The SHA-256 digest of the file as written, or null. */
	public byte[] getFileDigest() {
		return fileDigest;
	}

	public GeoLocation getLocation() {
		return location;
	}

	public long getPrerecordTransition() {
		return prerecordTransition;
	}

	public boolean isPreRecording() {
		return preRecording;
	}

	public Map<CustomField, Variant> getMediaProps() {
		return mediaProps;
	}

	public String getAssetInfo() {
		return assetInfo;
	}

	public boolean isRoutineRecording() {
		return routineRecording;
	}
}
