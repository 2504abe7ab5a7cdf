package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.MediaResourceDto;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Playback description returned to the client. The watermarkInfo field is transient, so Java
 * serialization skips it while watermark is sent.
 */
public class PlayRecordingAdto {
	public boolean isEmpty;
	public String mediaUri;
	public double initialOffset;
	public Date start;
	public Date end;
	public double duration;
	public List<PlayRecordingVideoAdto> videos;
	public CreateAvailableVideoSubscriptionRequestAdto nextVideoSubscriptionRequest; // for video playback

	// Watermark text for showing the watermark on the player and for burning the watermark to exported files
	public String watermark;

	// Informs the client about available video and audio streams
	public PlayAssetInfo assetInfo;

	// Details of the watermark in a WatermarkInfo object
	// Only available when playing videos and not returned to the client
	public transient MediaResourceDto.WatermarkInfo watermarkInfo;
	
	/**
	 * One source file within the playback. Offsets and durations are in seconds, and the true*
	 * fields always describe the file actually played.
	 */
	public static class PlayRecordingVideoAdto {
		public double offsetInPlayback;
		public double durationInPlayback;
		public boolean isPrerecord;
		public long videoId;
		public long trueVideoId;
		public String videoUrn;
		public String trueVideoUrn;
		public Date startTime;
		public Date endTime;
		public double duration;
		public String deviceSerial;
		public double startOffsetInVideo;
		
		// Holds the offset within the source video file 
		public double trueStartOffsetInVideo; 
		
		protected PlayRecordingVideoAdto() {
		}
		
		/**
		 * Ids, URNs and offsets start as copies of the "true" values from the clip's own file.
		 * Only a prerecord file with prerecord info rewrites videoId, videoUrn and
		 * startOffsetInVideo so they point at the following non-prerecord file.
		 */
		public PlayRecordingVideoAdto(double offsetInPlayback, VideoFileClipBuffer.ClipBufferFile clipBufferFile, String deviceSerial, PlayableClip.PrerecordFileInfo prerecordFileInfo) {
			VideoFile videoFile = clipBufferFile.getVideoFile();
			
			this.offsetInPlayback = offsetInPlayback;
			this.durationInPlayback = clipBufferFile.getDuration();
			this.isPrerecord = videoFile.isPreRecording();
			this.startTime = videoFile.getStartTimeStamp();
			this.endTime = videoFile.getEndTimeStamp();
			this.duration = videoFile.getDurationInSeconds();
			this.trueVideoId = videoFile.getId();
			this.videoId = trueVideoId;
			this.trueVideoUrn = videoFile.getUrn();
			this.videoUrn = trueVideoUrn;
			this.deviceSerial = deviceSerial;
			this.trueStartOffsetInVideo = clipBufferFile.getStartOffset();
			this.startOffsetInVideo = trueStartOffsetInVideo;

			// Handle prerecord data
			if (prerecordFileInfo != null && isPrerecord) {
				// nextNonPrerecordFile() is called three times and must return a non-null file
				// with a start timestamp, or this throws.
				this.videoId = prerecordFileInfo.nextNonPrerecordFile().getId();
				this.videoUrn = prerecordFileInfo.nextNonPrerecordFile().getUrn();
				
				// Milliseconds converted to seconds. For example, a prerecord starting at
				// 10:00:00.000 and the next file at 10:00:30.000 give 30.0, so a true offset of
				// 5.0 becomes -25.0, which is before the next file's start.
				double deltaOffset = (prerecordFileInfo.nextNonPrerecordFile().getStartTimeStamp().getTime() - videoFile.getStartTimeStamp().getTime()) / 1000.0;
				this.startOffsetInVideo -= deltaOffset;
			}
		}
	}
	
	public static class PlayAssetInfo {
		public List<PlayAssetStreamInfo> videoStreams;
		public List<PlayAssetStreamInfo> audioStreams;
		public boolean canChangeAudioStreamMidPlay = false; // Set to true if the client can do mid play audio stream selection
		public boolean canSetDefaultStream = true; // Set to false if the client cannot set the default stream index
	}
	
	public static class PlayAssetStreamInfo {
		public String label;
		public String key;
		
		/**
		 * Each pair is one interval. The units and the meaning of left and right come from whoever
		 * builds the list.
		 */
		public List<Pair<Long, Long>> emptyIntervals; // List of intervals in this stream that were un-available for streaming
		
		protected PlayAssetStreamInfo() {
		}
		
		public PlayAssetStreamInfo(String label, String key, List<Pair<Long, Long>> emptyIntervals) {
			this.label = label;
			this.key = key;
			
			this.emptyIntervals = emptyIntervals;
		}
	}
	
	@SuppressWarnings("unused")
	protected PlayRecordingAdto() {
	}
	
	public PlayRecordingAdto(
			String mediaUri,
			List<PlayRecordingVideoAdto> videos,
			double initialOffset,
			Date start, Date end,
			double duration,
			boolean isEmpty,
			String watermark,
			PlayAssetInfo assetInfo,
			MediaResourceDto.WatermarkInfo watermarkInfo) {
		this.isEmpty = isEmpty;
		this.mediaUri = mediaUri;
		this.videos = videos;
		this.initialOffset = initialOffset;
		this.start = start;
		this.end = end;
		this.duration = duration;
		this.watermark = watermark;
		this.assetInfo = assetInfo;
		this.watermarkInfo = watermarkInfo;
	}
}
