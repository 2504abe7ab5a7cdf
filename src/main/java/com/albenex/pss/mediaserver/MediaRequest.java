package com.albenex.pss.mediaserver;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.annotation.MediaFrameAnnotations;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.annotation.NoopAnnotationProvider;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.AudioTranscodedFrameTimestampGenerator;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.IAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.IVideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestPassthroughAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestPassthroughVideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.MediaRequestVideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.metadata.DefaultMetadataOverlay;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayGenerator;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayGeneratorFactory;
import com.albenex.pss.mediaserver.metadata.NoopMetadataOverlayGenerator;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder.TimestampMode;
import com.albenex.pss.mediaserver.response.PassthroughHelper;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

// TODO: metrics for num frames transcoded vs frames skipped for bandwidth
public class MediaRequest implements VideoSourceMetadataReceiver, VideoFrameReceiver, CodecPipelineListener {

	// set to true to enable logging which is very high volume - dozens of log messages per video frame
	private static final boolean FRAME_LOGGING = false; 
	private static final boolean CONTEXT_LOGGING = false;

	public enum SeekMode {
        SEEK,
		STEP_FWD,
		STEP_BACK,
		FASTEST,
		DASH_SEGMENT,
		DASH_SEGMENT_TRICK
	}

	private static final Log LOG = Log.makeLog();

	private static final AtomicInteger nextId = new AtomicInteger();
	public static int getNextId() {
		return nextId.incrementAndGet();
	}

	private final int id;

	private final CodecManager codecManager;
	private final MediaRequestStatsTracker liveStatsTracker;
	private final RandomAccessVideoSource source;
	private final SeekMode seekMode;
	private final MediaRequestAnnotationProvider annotationProvider;
	private final MediaRequestFlowController flowControl;
	private final MediaRequestResponseBuilder response;
	private final ContextResultHolder resultHolder;

	private final MetadataOverlayGeneratorFactory metadataOverlayGeneratorFactory;

	private double start;
	private double duration;
	private boolean empty; // true if request finishes immediately due to being on or past the end
	private final boolean exactDuration;
	private final Boolean requestAudioVideoPassthrough;
	private final ClientCodecParams clientParams;
	private final boolean requireBurnin;
	private boolean useBurninTrackForBurnin;
	private final boolean sendBurninToResponse;

	// TODO: per content-type (audio vs video) flag dispose here already, if that content type isn't required? Or at least be safe and keep checking with instanceof() for null ops?
	private IAudioCodecPipeline audioPipeline;
	private IVideoCodecPipeline videoPipeline;
	private PriorityQueue<DecodingFrame> decodingFrames;
	private MetadataOverlay metadataOverlay; // used to "hold over" burnin text which is not generated on every frame
	private MetadataOverlayGenerator metadataOverlayGenerator;
	private boolean finished;
	private boolean setAudioEncoderMeta;
	private boolean setVideoEncoderMeta;
	private boolean gotAllVideo;
	private boolean gotAllAudio;
	private AudioTranscodedFrameTimestampGenerator audioTimestampGenerator;
	private double lastVideoFrameTimeIncluded; // TODO: use -1 if chasing backwards and no EOF window found, to indicate this in response?
	private boolean lastVideoFrameEof;

	/** Ingress queues to hold frames ready to go to the pipeline while redaction annotations or metadata for each frame is retrieved */
	private ArrayDeque<PipelineIngressEntry> videoPipelineIngressQueue;
	private ArrayDeque<PipelineIngressEntry> audioPipelineIngressQueue;

	private static class DecodingFrame {
		final double displayTimeStamp;
		final int displaySeqNo;
		final MetadataOverlay metadataOverlay; // captured metadata to be output with this frame - only captured when required

		public DecodingFrame(double displayTimeStamp, int displaySeqNo, MetadataOverlay metadataOverlay) {
			this.displayTimeStamp = displayTimeStamp;
			this.displaySeqNo = displaySeqNo;
			this.metadataOverlay = metadataOverlay;
		}
	}

	public MediaRequest(int id, ScheduledExecutorService executor, CodecManager codecManager,
			MediaRequestStatsTracker liveStatsTracker, RandomAccessVideoSource source,
			MetadataOverlayGeneratorFactory metadataOverlayGeneratorFactory,
	        MediaRequestAnnotationProvider annotationProvider,
            MediaRequestResponseBuilder responseBuilder, double start, double duration, SeekMode seekMode,
	        boolean exactDuration, // if true, request must not take longer than the specified duration
            Boolean requestAudioVideoPassthrough, // null=use global setting, true=always, false=never
	        ClientCodecParams clientParams,
            Double throttleTime, Double throttleAdvanceRate, ContextResultHolder resultHolder) {
		this.id = id;
		this.codecManager = codecManager;
		this.liveStatsTracker = liveStatsTracker;
		this.source = source;
		this.metadataOverlayGeneratorFactory = metadataOverlayGeneratorFactory;
		this.start = start;
		this.duration = duration;
		this.seekMode = seekMode;
		this.exactDuration = exactDuration;
		this.requestAudioVideoPassthrough = requestAudioVideoPassthrough;
		this.clientParams = clientParams;
		flowControl = new MediaRequestFlowController(executor, throttleTime == null ? null : start + throttleTime, throttleAdvanceRate); // TODO: why not pass start time to flowcontrol instead of pre-calculated endpoint time?
		response = responseBuilder;
		this.resultHolder = resultHolder;
		this.annotationProvider = annotationProvider != null ? annotationProvider : new NoopAnnotationProvider(true);
		sendBurninToResponse = response.getNeedFrameBurnin();
		requireBurnin = this.annotationProvider.requiresBurninText() || sendBurninToResponse;
	}

	public void start() {
		final String durationStr = duration == Double.MAX_VALUE ? "to end" : String.format("%f", duration);
		LOG.info("%d Requesting %s [%f %s +%s] as %s %s%s",
				id, source, start, seekMode, durationStr, response, annotationProvider.getCropAndTransform(SimpleTransformMatrix.IDENT),
				getRequestAudioVideoPassthroughStr());
		doStart();
	}

	private String getRequestAudioVideoPassthroughStr() {
		if (requestAudioVideoPassthrough == null) {
			return "";
		} else {
			if (requestAudioVideoPassthrough) {
				return " pass";
			} else {
				return " xcode";
			}
		}
	}

	private void doStart() {
		// Each bit here asks the source for one kind of metadata. The 0x40 bit is requested either
		// together with audio or alone, when the response needs the duration up front.
		int contentType = 0;
		if (response.wantVideo()) {
			contentType |= 2;
			if (requireBurnin) {
				contentType |= 4;
			}
		}
		if (response.wantAudio()) {
			contentType |= 0x41;
		} else if (response.getRequireDurationUpFront()) {
			contentType |= 0x40;
		}
		assert contentType != 0; // must specify at least audio or video
		source.readMetadata(contentType, this, resultHolder == null ? null : resultHolder.metrics());
	}

	private void doReadAudioFramesStart(final RandomAccessVideoSource audioSource, final AudioTranscodeTimingAdjustment audioTiming) {
		final int flags = 385;
		Runnable startReadingRealFrames = () -> {
			if (response.getNeedFrames()) {
				// Audio is read with its aligned timing window, not the raw start and duration, so
				// transcoded frames can cover alignment boundaries.
				audioSource.readFrames(audioTiming.audioReadStart, audioTiming.audioReadDuration, 0, 365.0 * 24 * 60 * 60, flags, 0,
						MediaRequest.this, flowControl.getFlowControl(true), resultHolder == null ? null : resultHolder.metrics());

				// only now we started reading it needs to know about inputFramesCommitted() from the flow controller - leave it disconnected during metadata reading
				flowControl.start();
			} else {
				// these frames aren't being sent to the response but a caller might still be interested in counting them, etc..
				finished(0.0, null, 1);
			}
		};

		final MediaRequestResponseBuilder.VideoFramePreviewer audioFramePreviewer = response.getAudioFramePreviewer();
		if (audioFramePreviewer != null) {
			// Preview reads run with no flow control. Real frames are read only after the
			// previewer reports finished, so the two reads never overlap.
			audioSource.readFrames(start, duration, 0, 365.0 * 24 * 60 * 60,
					flags | 0x100000 | audioFramePreviewer.getPreviewFlags(), 0,
					new MediaRequestVideoFrameReceiver(audioFramePreviewer, startReadingRealFrames), null, resultHolder == null ? null : resultHolder.metrics());
		} else {
			startReadingRealFrames.run();
		}
	}

	private record MediaRequestVideoFrameReceiver(MediaRequestResponseBuilder.VideoFramePreviewer framePreviewer,
												  Runnable startReadingRealFrames) implements VideoFrameReceiver {
		@Override
		public void receiveFrame(double frameDisplayTime, int frameDisplaySeqNo, ByteBuffer frame, int flags) {
			framePreviewer.receiveFrame(frameDisplayTime, frameDisplaySeqNo, frame, flags);
		}

		@Override
		public void finished(double lastFrameTimeIncluded, String error, int flags) {
			framePreviewer.finished(lastFrameTimeIncluded, error, flags);
			startReadingRealFrames.run();
		}
	}

	private void doReadVideoFramesStart(VideoStreamMetadata vsm, final int maxFrameRate) {
		final int flags = getFlags(vsm.streamFlag);

		Runnable startReadingRealFrames = () -> {
			if (response.getNeedFrames()) {
				source.readFrames(start, duration, 0, 365.0 * 24 * 60 * 60, flags, maxFrameRate,
						MediaRequest.this, flowControl.getFlowControl(false), resultHolder == null ? null : resultHolder.metrics());

				// only now we started reading it needs to know about inputFramesCommitted() from the flow controller - leave it disconnected during metadata reading
				flowControl.start();
			} else {
				// these frames aren't being sent to the response but a caller might still be interested in counting them, etc..
				finished(0.0, null, 2);
			}
		};

		final MediaRequestResponseBuilder.VideoFramePreviewer videoFramePreviewer = response.getVideoFramePreviewer();
		if (videoFramePreviewer != null) {
			source.readFrames(start, duration, 0, 365.0 * 24 * 60 * 60,
					(flags | 0x100000 | videoFramePreviewer.getPreviewFlags()) & ~4, maxFrameRate,
					new MediaRequestVideoFrameReceiver(videoFramePreviewer, startReadingRealFrames), null, resultHolder == null ? null : resultHolder.metrics());
		} else {
			startReadingRealFrames.run();
		}
	}

	private int getFlags(int videoStreamFlag) {
		final boolean requireDurationUpFront = response.getRequireDurationUpFront();

        /* Fill up flags with all the media source specific flags that will inform the reader what kind
         * of stream it is dealing with and how it needs to be processed */
        int flags = 2 | (videoStreamFlag);
		if (!requireDurationUpFront) { // duration may not be known up front
			flags |= 0x10000;
		}
		if (requireBurnin) {
			flags |= 4;
		}
        switch(seekMode) {
            case SEEK:
            case STEP_BACK:
                flags |= 0x100;
                break;
            case STEP_FWD:
                flags |= 0x200;
                break;
            case FASTEST:
                // The && binds tighter than ||, so this branch is taken for an exact request
                // shorter than 0.01 s, or for any single-frame response.
                if (exactDuration && duration < 0.01 || response.isSingleFrameOnly()) {
                    flags |= 0x2000;
                } else {
                    flags |= 0x1000;
                }
                break;
            case DASH_SEGMENT:
	            flags |= 0x54000;
	            break;
	        case DASH_SEGMENT_TRICK:
		        flags |= 0x254000;
	            break;
        }

		// Both DASH modes set 0x40000, so they skip the single-frame and sync-point extension
		// bits.
		if ((flags & 0x40000) == 0) {
			if (exactDuration && duration < 0.01 || response.isSingleFrameOnly()) {
				flags |= 0x80000;
			} else if (response.getExtendVideoToSyncPoint()) {
				flags |= 0x20000;
			}
		}
        return flags;
    }

	public synchronized void cancelled(String reason) {
    	if (!finished) {
    		finished = true;
    		// Only log when the response says the cancellation took effect.
    		if (response.requestCancelled()) {
    			LOG.info("%d Request cancelled %s", id, reason);
    		}
			cleanup();
    	}
    }

	@Override
	public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
		if (finished) {
			return; // request already cancelled (or encountered some error in a previous callback stage)
		}

		// -42.42 is a marker start value; it is replaced by a default thumbnail offset once the
		// media duration is known.
		if (start == -42.42) { // TODO: make this more explicit at the API level? overwrite if we find the start position is off end of file?
			start = MediaResource.getDefaultThumbnailOffset(metadata.duration);
		}

		// now we know the file duration, set an absolute end time based on the start time
		boolean requireDurationUpFront = response.getRequireDurationUpFront() || metadata.audio != null ||
				response.wantAudio() && response.createSilentAudioIfNoAudio();
		if (requireDurationUpFront) {
			// The duration is clamped to what remains of the media and never goes negative. For
			// example, start 95 on a 100 s file with a requested duration of 10 gives 5; start 120
			// gives 0, which marks the request empty.
			duration = Math.max(0.0, Math.min(duration, metadata.duration - start));
			empty = duration == 0.0;
			if (empty) { // request was entirely beyond the end of the media
				lastVideoFrameEof = true;
			}
			response.setDuration(start, duration);
		} else {
			// duration not known up front - just cap it
			duration = Math.min(duration, 1e50);
		}

        if (LOG.doTrace()) {
        	String video = metadata.video != null ? "y" : "n";
        	String audio = metadata.audio != null ? "y" : "n";
            String subtitle = metadata.subtitle != null ? "y" : "n";
            LOG.trace("%d Got meta %s %s %s %s - setting up codecs%s", id,
                    (flags & 2) != 0 ? "video " + video : "",
                    (flags & 1) != 0 ? "audio " + audio : "",
                    (flags & 4) != 0 ? "burnin " + subtitle : "",
                    error, response.isSingleFrameOnly() ? " SFR" : "");
        }

        if (resultHolder != null && (flags & 2) != 0) {
			resultHolder.receiveMetadata();
		}

		// Metadata bookkeeping runs before the error check, so the result holder sees the metadata
		// stage even when reading it failed.
		if (error != null) {
			setError(HttpURLConnection.HTTP_INTERNAL_ERROR, error);
			return;
		}

		// Burn-in generation is set up only when needed. If there is no factory, or the factory
		// returns null, a no-op generator is used so the later calls on it never hit null.
		if (requireBurnin && !empty) {
			if (metadataOverlayGeneratorFactory != null) {
				metadataOverlayGenerator = metadataOverlayGeneratorFactory.create(metadata);
			}
			if (metadataOverlayGenerator == null) {
				metadataOverlayGenerator = new NoopMetadataOverlayGenerator();
			}
		}
    
		if (response.wantVideo()) {
			receiveVideoMeta(metadata.video, metadata.subtitle);
		} else {
			// A track that was not requested is marked finished immediately, so completion waits
			// only on the requested tracks.
			handleLastDecodeFrameComplete(false);
		}
    	if (response.wantAudio()) {
    		receiveAudioMeta(metadata.audio);
		} else {
			handleLastDecodeFrameComplete(true);
		}
	}

	private void receiveVideoMeta(VideoStreamMetadata videoMetadata, SubtitleStreamMetadata burninMetadata) {
    	assert videoPipeline == null;

		if (empty || videoMetadata == null) {
			handleNoVideoTrack();
			return;
		}

		int maxFrameRate = 0;
		response.setVideoMeta(videoMetadata);
		if (response.getNeedFrames() || response.getNeedEncoderMetaEvenIfNoFrames()) {
			// Without the 0.05 s floor a zero-duration request would cost nothing. A request for
			// exactly 0 s is costed as 0.05 s, and 0.55 s when extended to a sync point.
			double costDuration = Math.max(0.05, duration); // need *some* amount here so requests at exactly zero duration still have a cost
			if (response.getExtendVideoToSyncPoint()) {
				costDuration += 0.5;
			}
			VideoCropAndTransform cropAndTransform = annotationProvider.getCropAndTransform(videoMetadata.getDefaultTransform());
			IVideoCodecPipeline transcodingVideoPipeline;
			VideoCodecValues vcodecValues = VideoCodecValues.compute(videoMetadata, true, cropAndTransform,
					clientParams, response.getFps(), response.getVideoCodec());
			// Everything after this, including passthrough decisions and frame reading, uses the
			// fps-adjusted metadata.
			videoMetadata = vcodecValues.srcMetadata; // replace the original with the (possibly) fps-adjusted version
			useBurninTrackForBurnin = burninMetadata != null;
			boolean passthrough = false;
			if (requestAudioVideoPassthrough != null) {
				passthrough = requestAudioVideoPassthrough;
			} else {
				if (annotationProvider.canVideoPassthrough(response.supportsVideoPassthroughRotation()) || PassthroughHelper.ignoreAnnotations()) {
					passthrough = response.allowVideoPassthrough(videoMetadata, vcodecValues);
				}
			}
			if (passthrough) {
				vcodecValues = VideoCodecValues.forPassthrough(videoMetadata, cropAndTransform.transform);
				transcodingVideoPipeline = new MediaRequestPassthroughVideoCodecPipeline(this, videoMetadata.codecData);
			} else {
				maxFrameRate = vcodecValues.maxFrameRate;
				// The long-request flag is true once the costed duration exceeds 20 s.
				transcodingVideoPipeline = new MediaRequestVideoCodecPipeline(this, codecManager, videoMetadata, vcodecValues, response.isSingleFrameOnly(), costDuration > 20.0, !response.allowRecycledCodecResources());
				if (response.isOutputCorruptionPossible()) {
					response.setOutputCorruptionListener(transcodingVideoPipeline::outputCorrupted);
				}
			}
			videoPipeline = transcodingVideoPipeline;
			videoPipelineIngressQueue = new ArrayDeque<>();
			if (response.getFrameTimestampMode() != TimestampMode.NONE || sendBurninToResponse) { // TODO: just track metadata other than text (i.e. redactions) if sendBurninToResponse is false?
				// Decoding frames are only tracked when timestamps or burn-in must be matched back
				// to codec output, because the codec can emit frames in a different order from
				// input.
				decodingFrames = new PriorityQueue<>(4, Comparator.comparingInt(decodingFrame -> decodingFrame.displaySeqNo));
			}
			response.setVideoOutputParams(vcodecValues, passthrough);
			annotationProvider.setupVideo(cropAndTransform, vcodecValues.dar.getDisplaySize(vcodecValues.finalWidth, vcodecValues.finalHeight));
		}

		doReadVideoFramesStart(videoMetadata, maxFrameRate);
    }

	private void receiveAudioMeta(AudioStreamMetadata audioMetadata) {
		assert audioPipeline == null;

		RandomAccessVideoSource audioSource = source;
		if (audioMetadata == null && !empty && response.createSilentAudioIfNoAudio()) {
			// Silent audio is synthesized as 8 kHz, 8-bit, mono u-law from a null source that ends
			// at the request end.
			audioMetadata = new AudioStreamMetadata(Codec.ULAW, 8000, 8, 1, null, null);
			audioSource = new NullVideoSource(start + duration);
		}

		// An empty request also takes the no-audio path, so it finishes without reading anything.
		if (audioMetadata == null || empty) {
			handleNoAudioTrack();
			return;
		}

		AudioTranscodeTimingAdjustment audioTiming = null;
		if (response.getNeedFrames() || response.getNeedEncoderMetaEvenIfNoFrames()) {
			AudioOutputCodecValues acodecValues = AudioOutputCodecValues.compute(response.getAudioCodec(), audioMetadata, clientParams);
			// A null result means the requested audio format cannot be encoded; the request ends
			// with an error and no audio frames are read.
			if (acodecValues == null) {
				LOG.error("Invalid audio encode format: " + response.getAudioCodec());
				setError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Invalid audio encode format: " + response.getAudioCodec());
				return;
			}

			boolean passthrough = false;
			if (requestAudioVideoPassthrough != null) {
				passthrough = requestAudioVideoPassthrough;
			} else {
				if (audioMetadata.canPassthrough() && annotationProvider.canAudioPassthrough()) {
					passthrough = response.allowAudioPassthrough(audioMetadata, acodecValues);
				}
			}
			if (passthrough) {
				acodecValues = AudioOutputCodecValues.forPassthrough(audioMetadata);
				audioTiming = AudioTranscodeTimingAdjustment.forPassthrough(start, duration);
				audioPipeline = new MediaRequestPassthroughAudioCodecPipeline(this, audioMetadata, start, duration, response.getFrameTimestampMode(),
						response.getNeedFrames() && response.getAudioPassthroughTimestampConditioningRequired());
			} else {
				audioTiming = AudioTranscodeTimingAdjustment.compute(audioMetadata, acodecValues, start, duration,
						response.getAudioStartAlignment(), response.getAudioEndAlignment());
				audioTimestampGenerator = new AudioTranscodedFrameTimestampGenerator(audioTiming, acodecValues, start,
						response.getFrameTimestampMode());
				audioPipeline = new MediaRequestAudioCodecPipeline(this, codecManager, acodecValues,
						audioMetadata, audioTiming, !response.allowRecycledCodecResources());
			}
			audioPipelineIngressQueue = new ArrayDeque<>();
			response.setAudioOutputParams(acodecValues, audioTiming, passthrough, audioMetadata.streamLabel);
			annotationProvider.setupAudio(audioMetadata.channelMode);
		}

		doReadAudioFramesStart(audioSource, audioTiming);
	}

	abstract class PipelineIngressEntry {
    	final ArrayDeque<PipelineIngressEntry> queue;
    	boolean ready;

    	protected PipelineIngressEntry(ArrayDeque<PipelineIngressEntry> queue) {
			this.queue = queue;
		}

    	/** pass a frame or EOF to the pipeline if the queue is empty and the entry is ready, else keep it until those things are true */
		void enqueue() {
    		// The queue itself is the lock, so async redaction callbacks for one track never
    		// interleave with enqueue on that track; audio and video queues are locked
    		// independently.
    		synchronized (queue) {
				// An entry may bypass the queue only when nothing is waiting ahead of it,
				// otherwise it would overtake an earlier frame still waiting for annotations.
				if (queue.isEmpty() && ready) {
					sendToPipeline();
				} else {
					queue.addLast(this);
				}
			}
		}

		void setReady(String error) {
			// On error this entry is never marked ready, so it and everything behind it stay
			// queued; the request ends through setError instead.
			if (error != null) {
				setError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error fetching redactions: " + error);
			} else {
				synchronized (MediaRequest.this) {
					if (finished) {
						return; // request already cancelled (or encountered some error in a previous callback stage)
					}
					synchronized (queue) {
						ready = true;
						// send entries which are now ready to the pipeline in the correct order
						while (!queue.isEmpty() && queue.getFirst().ready) {
							PipelineIngressEntry entry = queue.pollFirst();
							entry.sendToPipeline();
						}
					}
				}
			}
		}

		abstract void sendToPipeline();
	}

	/**
	 * The data associated with a frame which is waiting for its annotations and be passed into the codec pipeline.
	 */
    class PipelineIngressFrame extends PipelineIngressEntry {
		boolean generateOutputFrame; // frames which don't go in the response just need to stop the flow of input data for flow control
		boolean videoFrame;
		int videoSyncFlags;
		double frameDisplayTime;
		int frameDisplaySeqNo;
		ByteBuffer frame; // TODO: should the reader not hang on to this? Nothing might use it again if this request is being skipped, but I guess it's just recycled..
		MediaFrameAnnotations annotations;

		public PipelineIngressFrame(ArrayDeque<PipelineIngressEntry> queue, double frameDisplayTime, int frameDisplaySeqNo, ByteBuffer frame, int flags) {
			super(queue);
			// Flag 0x10 marks a frame read only to keep the decoder fed; such a frame needs no
			// annotations, so it is ready immediately and is never sent to the annotation
			// provider.
			generateOutputFrame = (flags & 0x10) == 0;
			videoFrame = (flags & 2) != 0;
			// Only the 0x20 and 0x40 bits are kept for video, and audio frames always carry 0, so
			// other reader flags never reach the video pipeline.
			videoSyncFlags = videoFrame ? (flags & 0x60) : 0;
			this.frameDisplayTime = frameDisplayTime;
			this.frameDisplaySeqNo = frameDisplaySeqNo;
			this.frame = frame;
			if (generateOutputFrame) {
				annotations = new MediaFrameAnnotations();
			} else {
				ready = true;
			}
		}

		@Override
		void sendToPipeline() {
			// Flow control is credited only once the frame's output is written, which keeps the
			// reader from running ahead of the response; audio frames are reported with the audio
			// flag set.
			DataWrittenListener onWritten = () -> flowControl.inputFramesCommitted(frameDisplayTime, !videoFrame, 1);
			FilterFrameInfo ffi = new FilterFrameInfo();
			ffi.frameDisplaySeq = frameDisplaySeqNo;
			if (generateOutputFrame) {
				ffi.flags |= 1;
				ffi.redact = annotations.redactCommandString;
				if (videoFrame) {
					ffi.crop = annotations.cropArgs;
					ffi.eq = annotations.eqArgs;
				}
			}

			if (videoFrame) {
				videoPipeline.processVideoFrame(frameDisplayTime, frame, videoSyncFlags, ffi, onWritten);
			} else {
				audioPipeline.processAudioFrame(frameDisplayTime, frame, ffi, onWritten);
			}
		}
	}

	class PipelineIngressEof extends PipelineIngressEntry {
    	int trackType;
		public PipelineIngressEof(ArrayDeque<PipelineIngressEntry> queue, int trackType) {
			super(queue);
			this.trackType = trackType;
			// An EOF needs no annotations, but it still waits in the queue so it cannot reach the
			// pipeline before earlier frames whose redactions are pending.
			ready = true; // just needs to wait in queue behind frames which are still waiting to resolve redactions
		}

		@Override
		void sendToPipeline() {
			// Track type 2 is video; any other value is treated as audio.
			if (trackType == 2) {
				videoPipeline.inputFinished(response.getNeedEncoderMetaEvenIfNoFrames());
			} else {
				audioPipeline.inputFinished(true);
			}
		}
	}

	@Override
	public synchronized void receiveFrame(double frameDisplayTime, int frameDisplaySeqNo, ByteBuffer frame, int flags) {
		if (finished) {
			return; // request already cancelled (or encountered some error in a previous callback stage)
		}

		final ArrayDeque<PipelineIngressEntry> queue = (flags & 2) != 0 ? videoPipelineIngressQueue : audioPipelineIngressQueue;
		// Subtitle frames only refresh the held-over overlay and are committed to flow control at
		// once; they never enter an ingress queue, so they cannot hold up audio or video frames
		// waiting for redactions.
		PipelineIngressFrame frameEntry = new PipelineIngressFrame(queue, frameDisplayTime, frameDisplaySeqNo, frame, flags);

		// process metadata tracks out of order of the video & audio content which refer to them
		if ((flags & 4) != 0) {
			try {
				metadataOverlay = metadataOverlayGenerator.decodeMetadataOverlay(frame);
			} catch (IOException e) {
				LOG.error("Unable to decode subtitle track: " + e.getMessage());
			}
			flowControl.inputFramesCommitted(frameDisplayTime, false, 1);
			return;
		}

		if (resultHolder != null && frameEntry.videoFrame) {
			resultHolder.receiveFrame();
		}

		if (frameEntry.generateOutputFrame) {
			if (frameEntry.videoFrame) {
				// A request without burn-in never carries an overlay, even if a subtitle frame
				// arrived.
				if (!requireBurnin) { // just in case
					metadataOverlay = null;
				} else if (!useBurninTrackForBurnin) { // use synthesized metadata if there is no burnin track
					metadataOverlay = new DefaultMetadataOverlay(metadataOverlayGenerator.synthesize(frameDisplayTime));
				}
				if (decodingFrames != null) {
					// The overlay is captured per frame, because by the time the codec outputs the
					// frame the shared overlay may already hold later text.
					decodingFrames.add(new DecodingFrame(frameDisplayTime, frameDisplaySeqNo, sendBurninToResponse ? metadataOverlay : null));
				}
			}
			annotationProvider.getRedactionStringAsync(frameEntry.annotations, frameDisplayTime, metadataOverlay, frameEntry.videoFrame, frameEntry::setReady);
		}

		frameEntry.enqueue();
	}

	/**
	 * Runs once per track, with the track type taken from the low two bits of flags; 2 is video.
	 */
	@Override
    public synchronized void finished(double lastFrameTimeIncluded, String error, int flags) {
        if (finished) {
			return; // request already cancelled (or encountered some error in a previous callback stage)
        }
        
        final int trackType = flags & 3;
        if (error != null) {
            LOG.info("%d Error reading file: %s. %dvid+%daud frames in pipeline",
                    id, error,
                    videoPipeline == null ? 0 : videoPipeline.getFramesInCodec(),
                    audioPipeline == null ? 0 : audioPipeline.getFramesInCodec());
            setError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Transcode error: " + error);
            return;
        }

		if (LOG.doTrace()) {
			String frameType = (flags & 2) != 0 ? "video" : "audio";
			LOG.info("%d Got all %s frames from file - %dvid+%daud frames in pipeline",
					id, frameType,
					videoPipeline == null ? 0 : videoPipeline.getFramesInCodec(),
					audioPipeline == null ? 0 : audioPipeline.getFramesInCodec());
		}

		if (trackType == 2) {
			lastVideoFrameTimeIncluded = lastFrameTimeIncluded;
			// Which EOF bit means the true end of the media depends on search direction: backward
			// steps check 128, every other mode checks 256.
			lastVideoFrameEof = (flags & (seekMode == MediaRequest.SeekMode.STEP_BACK ? 128 : 256)) != 0;
		}

		// This should force redaction stalls spanning the media to complete before the overall request is considered complete
		if (trackType == 2) {
			if (videoPipeline != null) {
				new PipelineIngressEof(videoPipelineIngressQueue, trackType).enqueue();
			} else {
				handleNoVideoTrack();
			}
		} else {
			if (audioPipeline != null) {
				new PipelineIngressEof(audioPipelineIngressQueue, trackType).enqueue();
			} else {
				handleNoAudioTrack();
			}
		}
    }

	private void handleNoAudioTrack() {
		response.setAudioOutputParams(null, null, false, null);
		response.setAudioEncoderMeta(null);
		handleLastDecodeFrameComplete(true);
	}

	private void handleNoVideoTrack() {
		response.setVideoMeta(null);
		response.setVideoOutputParams(null, false);
		response.setVideoEncoderMeta(null);
		handleLastDecodeFrameComplete(false);
	}

	@Override
	public void encoderReady(boolean isAudio) {
		// format of encode output frames now available
	}

	@Override
	public synchronized void handleLastDecodeFrameComplete(boolean isAudio) {
		if (finished) {
			return;
		}

		// some output formats require metadata at the head before any frames of that type are emitted
		if (response.getNeedEncoderMetaEvenIfNoFrames()) {
			if (isAudio) {
				doSetAudioEncoderMetadata();
			} else {
				doSetVideoEncoderMetadata();
			}
		}

		double lastFrameTime;
		if (response.getFrameTimestampMode() == TimestampMode.FROM_REQUEST_START) {
			// Audio ends at the requested end, because audio is read for the full window. Video
			// ends at the last frame the reader actually included, which can differ, for example
			// when the read is extended to a sync point.
			lastFrameTime = isAudio ? duration : lastVideoFrameTimeIncluded - start;
		} else {
			lastFrameTime = isAudio ? start + duration : lastVideoFrameTimeIncluded;
		}
		response.inputFinished(isAudio, lastFrameTime);

		if (isAudio) {
			gotAllAudio = true;
		} else {
			gotAllVideo = true;
		}

		// Both tracks must finish before the tail is written. A track that was not requested is
		// marked finished during metadata handling, so a request for only one track still
		// completes.
		if (gotAllAudio && gotAllVideo) {
			if (decodingFrames != null && !decodingFrames.isEmpty()) {
				LOG.info("%d %s frames missing after decode complete", id, decodingFrames.size());
			}

			boolean backwardSearch = seekMode == SeekMode.STEP_BACK;
			// The two EOF flags are mutually exclusive. Reaching end of file while stepping back
			// reports the start of the media, any other mode reports the end.
			response.writeTail(lastVideoFrameTimeIncluded, backwardSearch && lastVideoFrameEof, !backwardSearch && lastVideoFrameEof);

			cleanup();
		}
	}

	@Override
	public synchronized void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
		if (finished) {
			return;
		}
		// hook up a listener for this frame just before it goes out - but only if frame data actually goes out
		response.addDataWrittenListener(beforeDataWritten, isAudio);
	}

	@Override
    public synchronized void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameDisplaySeqNo, DataWrittenListener onDataWritten) {
		if (finished) {
			return; // request already cancelled (or encountered some error in a previous callback stage)
		}
		if (processedFrame == null) { // TODO: remove onDataWritten param? Not used if this params is null
			// No data goes out, but the listener still runs so flow control is credited for the
			// input that produced this empty output.
			if (onDataWritten != null) { // if there's nothing to write, still let the flow control pick up the metadata readings? Is this right??
				onDataWritten.dataWritten();
			}
			return;
		}

		MetadataOverlay metadataOverlay = null;
		double timestamp = -1;
		if (!flags.isAudio() && decodingFrames != null) {
			// frame reordering searching through the decodingFrame buffer - entry for receiveFrame() MUST have an entry
			// or it is unknown whether a return value should be derived from the presentation timestamp or assigned
			if (flags.isNoDisplay()) {
				// No-display frames were never registered in decodingFrames, so they keep the
				// codec's own timestamp and consume no entry.
				timestamp = srcTimestamp;
			} else {
				int skippedFrames = 0;
				DecodingFrame df;
				while (true) {
					df = decodingFrames.peek();
					// Entries are ordered by display sequence number, so the head is the earliest
					// outstanding frame. A head beyond the codec's output means this output frame
					// was never registered here, so it is dropped rather than given a guessed
					// timestamp.
					if (df == null || df.displaySeqNo > frameDisplaySeqNo) { // unexpected frame output
						LOG.info("%d Got unexpected frame (expected=%s, actual=%s) from codec size=%d - ignoring", id,
								df == null ? "null" : df.displaySeqNo, frameDisplaySeqNo, processedFrame.remaining());
						return;
					} else if (df.displaySeqNo < frameDisplaySeqNo) {
						skippedFrames++;
						decodingFrames.poll();
					} else { // found the right frame
						timestamp = df.displayTimeStamp;
						metadataOverlay = df.metadataOverlay;
						decodingFrames.poll();
						break;
					}
				}
				if (skippedFrames > 0) {
					LOG.info("%d Skipped missing %d frame from codecs at timestamp %s", id, skippedFrames, timestamp);
				}
			}
		}

		boolean writeFrame;
		if (flags.isAudio()) {
			if (audioTimestampGenerator != null) {
				timestamp = audioTimestampGenerator.getNextFrameTimestamp();
				// The generator returns -1E09 for frames that fall outside the requested window;
				// such frames are still counted for flow control but not written.
				writeFrame = timestamp != -1E09;
			} else {
				timestamp = srcTimestamp;
				writeFrame = true;
			}
			doSetAudioEncoderMetadata();
		} else {
			writeFrame = true;
			if (response.getFrameTimestampMode() == TimestampMode.FROM_REQUEST_START) {
				// With no decodingFrames entry the timestamp stays -1 and is shifted here as well;
				// in FROM_REQUEST_START mode a start of 10.0 turns a frame at 12.5 into 2.5.
				timestamp -= start;
			}
			liveStatsTracker.trackMediaFramesProcessed(1);
			doSetVideoEncoderMetadata();
		}

		if (writeFrame) {
			response.writeFrame(processedFrame, timestamp, metadataOverlay, flags);
		}

		if (onDataWritten != null) {
			response.addDataWrittenListener(onDataWritten, flags.isAudio());
		}

		if (response.isComplete()) {
			cleanup();
		}
    }

	private void doSetAudioEncoderMetadata() {
		if (!setAudioEncoderMeta) {
			setAudioEncoderMeta = true;
			if (audioPipeline != null) {
				response.setAudioEncoderMeta(audioPipeline.getEncoderMeta());
			}
		}
	}

	private void doSetVideoEncoderMetadata() {
		if (!setVideoEncoderMeta) {
			setVideoEncoderMeta = true;
			if (videoPipeline != null) {
				response.setVideoEncoderMeta(videoPipeline.getEncoderMeta());
			}
		}
	}

	/**
	 * Sets finished first, so any callback arriving during or after disposal returns early.
	 * Pipelines are nulled so they cannot be disposed twice.
	 */
	private void cleanup() {
    	finished = true;

    	response.assertComplete();

    	if (audioPipeline != null) {
    		audioPipeline.dispose();
    		audioPipeline = null;
    	}
    	if (videoPipeline != null) {
    		videoPipeline.dispose();
    		videoPipeline = null;
    	}
    	flowControl.dispose();
    }

    @Override
    public synchronized void setError(int httpErrorCode, String error) {
    	// Only the first error reaches the response; later ones are ignored once the request has
    	// finished.
    	if (!finished) {
    		response.setError(httpErrorCode, error);
    		cleanup();
    	}
    }
}
