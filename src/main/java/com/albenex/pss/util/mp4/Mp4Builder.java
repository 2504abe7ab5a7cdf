package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffset64BitBox;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.DataEntryUrlBox;
import com.coremedia.iso.boxes.DataInformationBox;
import com.coremedia.iso.boxes.DataReferenceBox;
import com.coremedia.iso.boxes.EditBox;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.NullMediaHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleSizeBoxFixed;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsHeaderBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.SampleFlags;
import com.coremedia.iso.boxes.fragment.TrackExtendsBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBaseMediaDecodeTimeBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackRunBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.TextSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;
import com.googlecode.mp4parser.boxes.apple.PixelAspectRationAtom;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderSpecificInfo;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;
import com.googlecode.mp4parser.boxes.threegpp26245.FontTableBox;
import com.googlecode.mp4parser.util.ByteBufferByteChannel;
import com.googlecode.mp4parser.util.Matrix;
import com.mp4parser.iso14496.part12.BitRateBox;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import io.netty.buffer.ByteBuf;

import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class Mp4Builder {

	public enum Mp4Layout {
		/**
		 * Standard MPEG-4 layout
		 * 
		 * ftyp, mdat, ..., moov
		 * 
		 * The full moov atom is built when all samples are known.
		 */
		MOV_AT_END,
		
		/**
		 * Standard MPEG-4 layout with predictable file size
		 * 
		 * ftyp, moov, mdat
		 * 
		 * This requires an mdatAllocator to predict the required
		 * mdat atom size. Any allocated space not used will be
		 * filled with padding.
		 */
		MOV_AT_START,
		
		/**
		 * Multi-part output.
		 * 
		 * mdat data first, then ftyp, moov and the mdat header.
		 * 
		 * The full moov atom is built when all samples are known. The
		 * mdat atom can be greater than 2^32 bytes in length. Writing
		 * can be started immediately.
		 */
		SPLIT,
		
		/**
		 * Streaming layout
		 * 
		 * ftyp, moov, [moof, mdat, ...]
		 *  - followed by individual fragments
		 * 
		 * The mdat atom is given a 32-bit length.
		 */
		FRAGMENTED,
		
		/**
		 * Segmented streaming layout
		 * 
		 * [moof, mdat, ...]
		 *  ... followed by individual fragments
		 * 
		 * Same structure as the FRAGMENTED layout, but there is no ftyp box
		 * and no moov.
		 */
		SEGMENT;
		
		boolean isFragmented() {
			return this == FRAGMENTED
				|| this == SEGMENT;
		}
	}

	/**
	 * Describes what we think we should be doing while writing the file.
	 */
	private enum State {
		BEFORE_FTYP,
		BEFORE_MOOV,
		BEFORE_MDAT,
		IN_MDAT,
		BEFORE_MOOF,
		DONE
	}
	
	/**
	 * Identifiers for the type of file this muxer is using.
	 */
	public enum FileType {
		MP4,
		MOV;
		
		public String getExtension() {
			String s;
			
			switch (this) {
			case MP4:
				s = ".mp4";
				break;
			default:
				s = ".mov";
				break;
			}
			
			return s;
		}
	}
	
	/**
	 * Standard movie timebase that we use to report all movie times at
	 */
	public static final int MOVIE_TIMEBASE = 1000;
	
	/**
	 * Standard internal timebase to write most boxes at for video tracks
	 */
	public static final int VIDEO_TIMEBASE = 90000;
	
	/**
	 * Standard internal timebase to write most boxes at for subtitle tracks
	 */
	public static final int SUBTITLE_TIMEBASE = 1000;

	/**
	 * Maximum size of a single padding buffer written into the mdat atom
	 */
	private final static int MAX_PADDING_BYTES = 64 * 1024;
	
	/**
	 * Default track identifiers used for the video and audio tracks
	 */
	private final static int VIDEO_TRACK_ID = 1;
	private final static int BASE_AUDIO_TRACK_ID = 2;
	
	/**
	 * Default creation time/modification time (1904-01-01, the MP4 epoch)
	 */
	private final static Date DEFAULT_START_TIME = new Date(-2082844800000L);
	
	/**
	 * Sample flags for sync and non-sync samples in fragments
	 */
	private final static SampleFlags SYNCPOINT_SAMPLE_FLAGS = new SampleFlags();
	private final static SampleFlags NON_SYNCPOINT_SAMPLE_FLAGS = new SampleFlags();
	
	static {
		Mp4ParseUtil.setupAndCheckAssertions();
		// A dependency value of 2 marks a sample that depends on no other sample, and 1 marks a
		// sample that depends on others.
		SYNCPOINT_SAMPLE_FLAGS.setSampleDependsOn(2);
		SYNCPOINT_SAMPLE_FLAGS.setSampleIsDifferenceSample(false);
		NON_SYNCPOINT_SAMPLE_FLAGS.setSampleDependsOn(1);
		NON_SYNCPOINT_SAMPLE_FLAGS.setSampleIsDifferenceSample(true);
	}
	
	private static Log LOG = Log.makeLog();
	
	// Reflective access to the chunk offsets of a ChunkOffset64BitBox, so that
	// the offset array can be shared and adjusted in place
	static Field ChunkOffset64BitBox_chunkOffsets;
	
	static {
		try {
			ChunkOffset64BitBox_chunkOffsets = ChunkOffset64BitBox.class.getDeclaredField("chunkOffsets");
			ChunkOffset64BitBox_chunkOffsets.setAccessible(true);
		} catch (Throwable e) {
			// The chunk offset sharing cannot work without this field, so the class fails to load
			// if it is missing.
			throw new Error(e);
		}
	}
	
	public interface TrackIndex {
		int getSampleCount();
		long getSampleDisplayPts(int i, int timebase);
		long getSampleOffset(int i);
		int getSampleLength(int i);
		boolean getSampleIsSyncPoint(int i);
		long getTotalSampleSize();
	}
	
	static final class SubtitleTrack
	{
		private TrackIndex index;
		private final TextSampleEntry sampleEntry;
		
		SubtitleTrack(TrackIndex index, TextSampleEntry sampleEntry)
		{
			this.index = index;
			this.sampleEntry = sampleEntry;
		}
		
		TrackIndex index()
		{
			return index;
		}
		
		TextSampleEntry sampleEntry()
		{
			return sampleEntry;
		}
		
		// discard the index in order to free it if not needed any more
		void releaseIndex()
		{
			index = null;
		}
	}
	
	static final class AudioTrack
	{
		private TrackIndex index;
		private final AudioSampleEntry sampleEntry;
		private final Codec codec;
		private final int sampleRate;
		private final int sampleSize;
		private final String label;
		
		AudioTrack(TrackIndex index, AudioSampleEntry sampleEntry, Codec codec, int sampleRate, int sampleSize, String label)
		{
			this.index = index;
			this.sampleEntry = sampleEntry;
			this.codec = codec;
			this.sampleRate = sampleRate;
			this.sampleSize = sampleSize;
			this.label = label;
		}
		
		TrackIndex index()
		{
			return index;
		}
		
		AudioSampleEntry sampleEntry()
		{
			return sampleEntry;
		}
		
		Codec codec()
		{
			return codec;
		}
		
		int sampleRate()
		{
			return sampleRate;
		}
		
		int sampleSize()
		{
			return sampleSize;
		}
		
		String label()
		{
			return label;
		}
		
		// discard the index in order to free it if not needed any more
		void releaseIndex()
		{
			index = null;
		}
	}
	
	private final FileType fileType;
	private final Mp4Layout layout;
	
	/** Size of mdat atom header. 8 for fragmented layouts, 16 otherwise. */
	private final int mdatHeaderSize;
	
	// Main state of the muxer
	private State state;
	
	// Static info about the muxed file
	private final List<Box> userDataBoxes = new ArrayList<Box>();
	private Date startTime = DEFAULT_START_TIME;
	private long duration;

	// Any data that has been formatted for the user to read, yet
	// has not been signaled as having been written.
	private ByteBuffer pendingFtyp;
	private Queue<ByteBuffer> mdatDataChunks = new ArrayDeque<ByteBuffer>(128);
	private ByteBufferAtOffset fixupChunk;
	private int mdatDataChunksLen;

	// Predicted size of mdat header plus any padding. Used on the
	// moov at end layout to predict the position of the managed
	// mdat box. Calculated based on how much data we have queued
	// up and how much has been allocated.
	private long predictedMdatPadding = 0;
	
	// Flag saying that the user has finished writing mdat data
	private boolean mdatFinished;
	
	// Running position of where we are in the file, no matter
	// which state we are in.
	private long filePosition;
	
	// Track the size of the mdat and where we are writing it
	private long mdatHeaderPosition;
	private long mdatAllocatedSize;
	private long mdatBytesRemaining;
	
	// External object in charge of keeping track of allocating
	// the mdat atom, and predicting the content offset in the
	// mdat atom.
	private MdatAllocator mdatAllocator;
	
	// Class that manages moof sequence numbers
	private AtomicInteger sequenceNumberAllocator = new AtomicInteger();
	
	// Whether we are using mdat padding and how many mdat boxes
	// we have created.
	private boolean mdatPadding = false;
	private int mdatCount = 0;
	
	// List of audio tracks we are writing
	private boolean hasAudio;
	private final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>(1);
	
	// Video track we are writing
	private boolean hasVideo;
	private TrackIndex videoIndex;
	private long[] decodeTimeStampsCache = null;
	private VisualSampleEntry visualSampleEntry;
	private Matrix videoMatrix;
	private long averageVideoBitrate;

	private List<SubtitleTrack> subtitleTracks = new ArrayList<SubtitleTrack>(1);
	
	// Chunk offset arrays that are adjusted in place once the final
	// position of the mdat data is known. The arrays are shared with
	// the chunk offset boxes, so they must not be replaced.
	private final List<long[]> absoluteOffsets = new ArrayList<long[]>();
	
	public Mp4Builder(FileType fileType, Mp4Layout layout, MdatAllocator mdatAllocator) {
		assert fileType != null;
		assert mdatAllocator != null;
		
		switch (layout) {
		case MOV_AT_END:
			this.state = State.BEFORE_FTYP;
			break;
		case MOV_AT_START:
			assert (mdatAllocator instanceof FixedSizeMdatAllocator);
			this.state = State.BEFORE_FTYP;
			break;
		case SPLIT:
			this.state = State.IN_MDAT;
			// SPLIT writes data first without knowing its size. The mdat counts start at 1 TiB and
			// are reduced as data arrives.
			this.mdatBytesRemaining = 1024L*1024L*1024L*1024L;
			this.mdatAllocatedSize = 1024L*1024L*1024L*1024L;
			break;
		case FRAGMENTED:
			// Fragmented files begin with ftyp and moov, fragments follow
			this.state = State.BEFORE_FTYP;
			// In fragmented layouts, each fragment is opened with startNextFragment, which clears
			// this flag.
			this.mdatFinished = true;
			break;
		case SEGMENT:
			// In segmented mode, we write neither ftyp nor moov
			this.state = State.BEFORE_MOOF;
			this.mdatFinished = true;
			break;
		default:
			break;
		}
		
		this.fileType = fileType;
		this.layout = layout;
		this.mdatAllocator = mdatAllocator;
		this.mdatHeaderSize = getMdatHeaderSizeForLayout(layout);
	}

	public static int getMdatHeaderSizeForLayout(Mp4Layout layout) {
		return layout.isFragmented() ? 8 : 16;
	}

	public void setSequenceNumberAllocator(AtomicInteger sequenceNumberAllocator) {
		this.sequenceNumberAllocator = sequenceNumberAllocator;
	}

	public boolean hasStartTime() {
		return startTime != null && !ObjectUtil.areEqual(startTime, DEFAULT_START_TIME);
	}
	
	public void setStartTime(Date startTime) {
		// A null start time falls back to the MP4 epoch, which hasStartTime then reports as unset.
		this.startTime = startTime != null ? startTime : DEFAULT_START_TIME;
	}

	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * Set the movie duration, converted to milliseconds from the given timebase.
	 * 
	 * @param duration The movie duration, expressed in the @param timebase
	 * @param timebase Time unit of the duration
	 */
	public void setDuration(double duration, long timebase) {
		// This converts to milliseconds. For example, 900000 at a timebase of 90000 gives 10000.
		this.duration = (long) (duration * MOVIE_TIMEBASE / timebase);
	}
	
	public void setAudioTrackInfo(AudioStreamMetadata audioMeta, TrackIndex audioIndex) throws IOException {
		addAudioTrackInfo(audioMeta, audioIndex);
	}

  public long addAudioTrackInfo(AudioStreamMetadata audioMeta, TrackIndex audioIndex) throws IOException {
    AudioTrack at = new AudioTrack(audioIndex, createAudioSampleEntryBox(audioMeta),
            audioMeta.codec, audioMeta.sampleRate, audioMeta.sampleBits, audioMeta.streamLabel);
    long trackId = BASE_AUDIO_TRACK_ID + audioTracks.size();
    audioTracks.add(at);
    return trackId;
  }
	
	public void setVideoTrackInfo(VideoStreamMetadata videoMeta, TrackIndex videoIndex, Matrix matrix) throws IOException {
	  Long localAverageVideoBitrate = getAverageBitrate(videoIndex.getTotalSampleSize() * 8, duration);
	  visualSampleEntry = createVisualSampleEntryBox(videoMeta, localAverageVideoBitrate);
		this.videoIndex = videoIndex;
		this.videoMatrix = matrix;
	}
	
	/**
	 * Returns null when the duration is unknown or zero, so no bitrate box is written.
	 */
	private static Long getAverageBitrate(long dataLength, long duration) {
	  if (duration <= 0) {
	    return null;
	  }
	  return dataLength * 1000 / duration;
	}
	
  public long addSubtitleTrackInfo(SubtitleStreamMetadata subtitleMeta, TrackIndex subtitleIndex)
  {
    SubtitleTrack st = new SubtitleTrack(subtitleIndex, createSubtitleSampleEntryBox(subtitleMeta));
    // Subtitle ids follow every audio track added so far, so audio added later would take the same
    // id.
    long trackId = BASE_AUDIO_TRACK_ID + audioTracks.size() + subtitleTracks.size();
    subtitleTracks.add(st);
    return trackId;
  }
  
  /**
	 * Add an arbitrary mp4 box to the file
	 * 
	 * @param box a Box that will be added to the moov.udta box.
	 */
	public void addUserBox(Box box) {
		userDataBoxes.add(box);
	}
	
	/**
	 * Add data to be added to the mdat box.
	 * @param mdatData
	 */
	public void addMdatData(ByteBuffer mdatData) {
		mdatDataChunks.add(mdatData);
		mdatDataChunksLen += mdatData.remaining();
	}
	
	/**
	 * Add data to be added to the mdat box.
	 * @param mdatData
	 */
	public final void addMdatData(ByteBuf mdatData) {
	  // A composite buffer may expose several NIO views, and each is queued separately. An empty
	  // one adds nothing.
	  switch(mdatData.nioBufferCount()) {
	    case 0:
	      break;
	  
	    case 1:
	      addMdatData(mdatData.nioBuffer());
	      break;
	    
	    default:
	      for (ByteBuffer nio : mdatData.nioBuffers()) {
	        addMdatData(nio);
	      }
	      break;
	  }
	}
	
	/**
	 * Request from the builder that it received @param bytes of data externally
	 * to insert in the mdat atom created.
	 * 
	 * @param bytes
	 */
	public boolean addMdatDataExternal(int bytes) {
		if (this.state == State.IN_MDAT
			&& this.mdatBytesRemaining >= bytes
		   ) {
			this.mdatBytesRemaining -= bytes;
			this.filePosition += bytes;
			return true;
		} else {
			return false;
		}
	}

	public void mdatComplete() throws IOException {
		mdatFinished = true;
	}
	
	/**
	 * Return the next buffer with fixed formatted content that is to be sent to
	 * the user's client. The muxer must be configured at this stage so that it
	 * can accurately calculate the size of the moov box in order to start the
	 * mdat immediately at the first call.
	 * 
	 * @return a bytebuffer containing the next pending data, or null if
	 *         nothing can be done right now (more mdat data, for example).
	 */
	public ByteBuffer poll() {
		ByteBuffer result = null;
		
		try {
			switch (state) {
			case BEFORE_FTYP:
				switch (layout) {
				case MOV_AT_END:
					state = State.BEFORE_MDAT;
					break;
					
				case MOV_AT_START:
					// Predictable file size means mdat size is known already
				case SPLIT:
				case FRAGMENTED:
					state = State.BEFORE_MOOV;
					break;
					
				case SEGMENT:
					throw new Error("No ftyp in segment layout");
				}

				// getMdatDataPosition may already have built the ftyp to measure it, and the same
				// buffer is handed out here.
				if (this.pendingFtyp == null) {
					createFileTypeBox();
				}
				
				result = this.pendingFtyp;
				this.pendingFtyp = null;
				
				return result;
				
			case BEFORE_MOOV:
				switch (layout) {
				case MOV_AT_END:
					state = State.DONE;
					break;
					
				case MOV_AT_START:
				case SPLIT:
					state = State.BEFORE_MDAT;
					break;
					
				case FRAGMENTED:
					state = State.BEFORE_MOOF;
					break;
					
				case SEGMENT:
					throw new Error("No moov in segment layout");
				}
				
				result = createMovAtom();
				return result;
				
			case BEFORE_MDAT:
				if (mdatFinished
					&& mdatDataChunksLen == 0
					) {
					// We might have had data to write, but it's all gone.
					
					switch (layout) {
					case MOV_AT_END:
						// The moov atom will take over from here
						state = State.BEFORE_MOOV;
						// With MOV_AT_END and nothing left to write, this moves straight on to
						// produce the moov in the same call.
						return poll();
						
					case MOV_AT_START:
						// No data, and the moov has been supplied. We're done.
						state = State.DONE;
						return result;
						
					case SPLIT: {
							// Create the mdat header to pass on to the user to write.
							state = State.DONE;
	
							// mdatDataChunks = 0
							long mdatDataSize = mdatAllocatedSize - mdatBytesRemaining;
							result = createMdatHeader(mdatDataSize);
							return result;
						}
						
					case FRAGMENTED:
					case SEGMENT:
						// No fragment to write this time.
						state = State.BEFORE_MOOF;
						return result;		
					}
				}

				// We need some data to write.
				assert layout != Mp4Layout.SPLIT;
				state = State.IN_MDAT;
				
				// Let's see how much room would be available in mdat
				long size = mdatAllocator.getMdatSize(mdatDataChunksLen);
				if (size <= 0) {
					// Not enough data to calculate a meaningful size yet.
					return null;
				}
	
				mdatBytesRemaining = size;
				// The header position is remembered so a later fixup can rewrite this header in
				// place.
				mdatHeaderPosition = filePosition;
				mdatAllocatedSize = size;
				
				// Don't write data. The muxer needs to supply a correctly formatted
				// mdat header so the caller can fill the box out with data.
				result = createMdatHeader(mdatAllocatedSize);
				return result;
				
			case IN_MDAT:
				if (mdatDataChunksLen == 0
					&& ! mdatFinished
					) {
					// We've run out of the data we want to write right now, but
					// the mdat may still have useful space in it
					predictedMdatPadding = 0;
					result = null;
					return result;
				}
				
				// Queued data that does not fit is not split. The rest of the current mdat is
				// padded, and the data goes into the next box.
				if (mdatDataChunksLen == 0
					|| mdatDataChunksLen > mdatBytesRemaining
					) {
					// There is no data left, or not enough space remaining to write
					// all the data. The difference between the two now is padding
					// we have to write to match the mdat box size.
					predictedMdatPadding = 0;
	
					// When the data simply ran out and the allocator allows it, the header is
					// rewritten later with the used size, so no padding is written. A header
					// position of 0 means no mdat header was recorded for this file.
					if (mdatDataChunksLen == 0
						&& mdatHeaderPosition != 0
						&& mdatAllocator.useMdatPostFixup()
						) {
						assert fixupChunk == null;
						
						// Rewrite the mdat header with the size actually used
						// once the data is complete, instead of padding.
						assert layout == Mp4Layout.MOV_AT_END;
						long mdatSize = mdatAllocatedSize - mdatBytesRemaining;
						
						mdatBytesRemaining = 0;
						fixupChunk = new ByteBufferAtOffset(mdatHeaderPosition, createMdatHeader(mdatSize));
						
						state = State.BEFORE_MOOV;
						return poll();
					}
					
					if (layout == Mp4Layout.SPLIT) {
						// Generate the header parts. mdatBytesRemaining is left
						// to a very large value since we don't know the size of
						// the data ahead of time.
						state = State.BEFORE_FTYP;
						return poll();
					}
					
					// Write as much padding as we need bytes, or as much as we are
					// allowed to write.
					int padding = (int) Math.min(MAX_PADDING_BYTES, mdatBytesRemaining);
					mdatBytesRemaining -= padding;
	
					if (mdatBytesRemaining == 0) {
						if (layout.isFragmented()) {
							state = State.BEFORE_MOOF;
						} else if (! mdatFinished) {
							// More data will follow in a new mdat box
							state = State.BEFORE_MDAT;
						} else if ( layout == Mp4Layout.MOV_AT_START) {
							// Finished writing the file by the time we've run
							// out of reserved space in the mdat box.
							state = State.DONE;
						} else {
							// Time to write the moov atom
							state = State.BEFORE_MOOV;
						}
					}
	
					if (padding > 0) {
						mdatPadding = true;
					}
	
					result = ByteBuffer.allocate(padding);
					return result;
				} else {
					// All queued data fits in the remaining mdat space
					result = mdatDataChunks.poll();
					mdatDataChunksLen -= result.remaining();
					mdatBytesRemaining -= result.remaining();
					return result;
				}
				
			case BEFORE_MOOF:
				assert layout.isFragmented();
				if (mdatFinished
					&& mdatDataChunksLen <= 0)
				{
					// No fragment data pending
					return result;
				}
					
				// A new fragment starts
				state = State.BEFORE_MDAT;
				
				result = createMoofBox();
				return result;
				
			case DONE:
				return result;
			}
			
			return result;
		} finally {
			// Allows simple appending of data to the chunk being sent back to the client.
			// The actual movement of the mdat in the file will not happen until the client
			// calls addMdatDataExternal() instead of polling again.
			if (result != null) {
				filePosition += result.remaining();
			}
		}
	}
	
	/**
	 * Called after requesting mdat data from the data source, to prepare the muxer
	 * for the next batch of mdat data.
	 */
	public void startNextFragment() {
		mdatFinished = false;
	}
	
	/**
	 * Return a chunk of data that needs to be written at an absolute position in
	 * the file once the file is done, or null if there is none.
	 * 
	 * The file position does not move as this operation is performed.
	 */
	public ByteBufferAtOffset pollFixup() {
		if (state == State.DONE) {
			ByteBufferAtOffset result = fixupChunk;
			fixupChunk = null;
			
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Report where the next data chunks will end up being written in the file. The
	 * value is used to commit the content for this atom (ex stco, co64, saio) and
	 * is updated as the file is built.
	 * @param dataSize The size of the next data chunk to add.
	 * @return where the next data chunk will start in the file.
	 */
	public long getMdatDataPosition(long dataSize) {
		switch (layout) {
		case MOV_AT_END:
			switch (state) {
			case BEFORE_FTYP:
				createFileTypeBox();
				
				// The ftyp will be written, then the mdat boxes
				return filePosition +
					pendingFtyp.remaining() +
					mdatHeaderSize +
					mdatDataChunksLen;
				
			case BEFORE_MDAT:
				return filePosition +
					mdatHeaderSize +
					mdatDataChunksLen;
				
			case IN_MDAT:
				// If the queued data still fits but adding this chunk would not, the rest of the
				// current mdat becomes padding, followed by a new header. For example, 100 bytes
				// remaining, 40 queued and a 16-byte header give a padding of 76.
				if (mdatDataChunksLen <= mdatBytesRemaining
					&& (dataSize + mdatDataChunksLen) > mdatBytesRemaining
					) {
					// Our atom will end up moving further in the file, by
					// moving across a mdat atom border
					predictedMdatPadding = (mdatBytesRemaining - mdatDataChunksLen) + mdatHeaderSize;
				}
				
				return filePosition +
					predictedMdatPadding +
					mdatDataChunksLen;

			default:
				// Unsupported
				throw new Error("Cannot compute MDat data position while in state " + state);
				
			}
		case MOV_AT_START:
		case FRAGMENTED:
		case SEGMENT:
			// A request for size 0 before the ftyp asks for the file start, which is 0 in every
			// layout.
			if (dataSize == 0 && state == State.BEFORE_FTYP) {
				// Used to compute the starting position of the file
				return 0;
			}
			throw new Error("getMdatDataPosition() cannot be used in moov at start mode");
			
		case SPLIT:
			// In SPLIT the header parts come later, so the position is relative to the mdat data
			// alone. createMovAtom shifts it afterwards.
			return filePosition + mdatDataChunksLen;
			
		default:
			// Unsupported layout
			throw new Error("Unknown layout " + layout);
		}
	}
	
	/**
	 * @return the current position in the file that the builder believes it is
	 * writing at.
	 */
	public long getFilePosition() {
		return filePosition;
	}

	private void createFileTypeBox() {
		if (this.pendingFtyp == null) {
			FileTypeBox ftb;
			
			switch (fileType) {
			case MP4:
		    ftb = new FileTypeBox("mp42", 1, CollectionUtil.list("isom", "3gp4", "3gp5"));
		    break;
		    
			case MOV:
		    ftb = new FileTypeBox("qt  ", 1, CollectionUtil.list("qt  "));
		    ftb.setMinorVersion(0x200);
		    break;
		    
			default:
				throw new Error("Unsupported file type: " + fileType);
			}
			
			this.pendingFtyp = bufferizeBox(ftb);
		}
	}
	
	private ByteBuffer createMovAtom() {
		MovieBox moov = new MovieBox();
		
		try {
			MovieHeaderBox mvhd = createMovieHeaderBox();
			moov.addBox(mvhd);
	
			// Fragmented files declare the video track even with no samples yet, because samples
			// arrive in later fragments.
			hasVideo = (videoIndex != null) && (layout == Mp4Layout.FRAGMENTED || videoIndex.getSampleCount() > 0);
			if (hasVideo)
			{
        moov.addBox(createVideoTrackBox(VIDEO_TRACK_ID));
			}
			
			hasAudio = false;
			int audioTrackId = BASE_AUDIO_TRACK_ID;
			for (AudioTrack at : audioTracks) {
        if (layout == Mp4Layout.FRAGMENTED || at.index().getSampleCount() > 0) {
          moov.addBox(createAudioTrackBox(audioTrackId, at));
          hasAudio = true;
        }
				
				audioTrackId++;
			}

      // Subtitle ids come after every audio slot, whether or not that audio track was written.
      // This matches the ids returned by addSubtitleTrackInfo.
      int trackId = BASE_AUDIO_TRACK_ID + audioTracks.size();
      for (SubtitleTrack st : subtitleTracks)
      {
        if (st.index().getSampleCount() > 0)
        {
          moov.addBox(createSubtitleTrackBox(trackId, st));
        }

        trackId++;
      }
			
			// Match the next track id in the moov to the highest index
			// that we have now.
			long nextTrackId = moov.getBoxes(TrackBox.class).stream()
				.mapToLong(tb -> tb.getTrackHeaderBox().getTrackId() + 1)
				.max()
				.orElse(0xFFFFFFFFL);
			mvhd.setNextTrackId(nextTrackId);
			
			if (userDataBoxes.size() > 0) {
				moov.addBox(createUserDataBox());
			}
	
			// Adjust the content offsets to match the layout.
			switch (layout) {
			case MOV_AT_START:
				// Here filePosition is just past the ftyp, so the data starts after the ftyp, the
				// moov and the mdat header.
				adjustOffsets(filePosition + moov.getSize() + mdatHeaderSize);
				break;
				
			case SPLIT: {
				// mdatDataChunks = 0
				//
				// The data was written before the ftyp, so offsets are
				// relative to the position after ftyp, moov and mdat header.
				long mdatDataSize = mdatAllocatedSize - mdatBytesRemaining;
				// In SPLIT, filePosition already includes the data written before the header
				// parts, so removing it leaves the ftyp size.
				long ftypSize = filePosition - mdatDataSize;
	
				// The data is placed after the ftyp, the moov and the mdat header, so every offset
				// shifts by their total size.
				adjustOffsets(ftypSize + moov.getSize() + mdatHeaderSize);
				break;
				}

			case FRAGMENTED: {
				MovieExtendsBox mvex = createMvexBox();
	
				moov.addBox(mvex);
				break;
				}
			default:
				break;
			}
		} finally {
			// The instance can be reused for several files, in which case the tracks have
			// to be rebuilt each time
			if (layout != Mp4Layout.FRAGMENTED) {
				this.videoIndex = null;
				this.audioTracks.clear();
			}
			this.visualSampleEntry = null;
      this.subtitleTracks.clear();
			
			// Only reset the list of tables
			this.absoluteOffsets.clear();
		}

		return bufferizeBox(moov);
	}

	/**
	 * Put a box in a buffer on its own
	 * @param box box to bufferize
	 * @return bytebuffer containing the fully constructed atom
	 */
	private ByteBuffer bufferizeBox(Box box) {
		// The box size must fit in an int, because a single heap buffer holds the whole box.
		int boxSize = (int) box.getSize();
		ByteBuffer bb = ByteBuffer.allocate(boxSize);
		
		@SuppressWarnings("resource")
		ByteBufferByteChannel bbbc = new ByteBufferByteChannel(bb);
		
		try {
			box.getBox(bbbc);
		} catch (IOException e) {
			// This shouldn't happen.
			throw new Error("Unexpected IO error bufferizing box", e);
		}

		// The box is written through a channel, which advances the buffer position, so the
		// position is rewound so callers can read from the start.
		bb.position(0);

		return bb;
	}

	/**
	 * Create the header for an mdat box, based on the given size. The header
	 * size is fixed by the layout.
	 * 
	 * @param mdatDataSize size of the data that is going to be contained in this mdat
	 * @return mdat box header
	 */
	private ByteBuffer createMdatHeader(long mdatDataSize) {
		ByteBuffer buffer = ByteBuffer.allocate(mdatHeaderSize);

		long boxSize = mdatDataSize + mdatHeaderSize;

		if (layout.isFragmented()) {
		  // Fragmented layouts have only an 8-byte header, so the size must fit in 32 bits.
		  assert (boxSize <= 0x7fffffff);
      IsoTypeWriter.writeUInt32(buffer, boxSize);
      buffer.put(IsoFile.fourCCtoBytes("mdat"));
		} else {
		  if (boxSize <= 0x7fffffff
		    && fileType == FileType.MOV) {
		    // use a wide mdat header.
		    IsoTypeWriter.writeUInt32(buffer, 0x08);
		    buffer.put(IsoFile.fourCCtoBytes("wide"));
        IsoTypeWriter.writeUInt32(buffer, boxSize-0x08);
        buffer.put(IsoFile.fourCCtoBytes("mdat"));      		    
		  } else {
        // long mdat
		    IsoTypeWriter.writeUInt32(buffer, 1);
        buffer.put(IsoFile.fourCCtoBytes("mdat"));
        IsoTypeWriter.writeUInt64(buffer, boxSize);		    
		  }
		}
		buffer.position(0);
		
		mdatCount++;
		return buffer;
	}

	/**
	 * Read the data length of an mdat box from its 16-byte header.
	 * 
	 * @param mdatHeader input buffer that contains the 16 bytes that make up
	 * the mdat atom header. The buffer position is advanced by the call.
	 * @return the number of data bytes in the box, or 0 if the header is not
	 * recognized.
	 */
	public static long parseMdatLengthFromHeader(ByteBuffer mdatHeader) {
		assert mdatHeader.remaining() == 16;

		// Read the first 32 bits of this mdat box
		long len1 = IsoTypeReader.readUInt32(mdatHeader);
		
		if (len1 == 8) {
			// wide atom followed by a 32-bit mdat header
			mdatHeader.position(mdatHeader.position() + 4);

			long mdatBoxLen = IsoTypeReader.readUInt32(mdatHeader);
			return mdatBoxLen - 8;
		} else if (len1 == 1) {
			// long mdat box
			mdatHeader.position(mdatHeader.position() + 4);
			long mdatBoxLen = IsoTypeReader.readUInt64(mdatHeader);
			return mdatBoxLen - 16;
		} else {
			// unrecognized header
			return 0;
		}
	}
	
	/**
	 * This is true only when a single mdat was written and no padding was needed.
	 */
	public boolean wasPerfectMdatFit() {
		return mdatCount == 1 && !mdatPadding;
	}

	/**
	 * Returns 0 when the data start does not fit in an int.
	 */
	public int getMdatContentOffset() {
		return (mdatHeaderPosition + mdatHeaderSize < Integer.MAX_VALUE)
			? (int) (mdatHeaderPosition + mdatHeaderSize)
			: 0;
	}
	
	/**
	 * Shifts every recorded chunk offset in place. Each array is shared with its box, so this
	 * changes the moov contents before serialisation.
	 */
	private void adjustOffsets(long delta) {
		for (long[] offsets : absoluteOffsets) {
			for (int count = offsets.length, i = 0; i < count; i++) {
				offsets[i] += delta;
			}
		}
		absoluteOffsets.clear();
	}

	private UserDataBox createUserDataBox() {
		UserDataBox box = new UserDataBox();
		
		for (Box ub : userDataBoxes) box.addBox(ub);
		userDataBoxes.clear();
		
		return box;
	}

	private MovieHeaderBox createMovieHeaderBox() {
		MovieHeaderBox mvhd = new MovieHeaderBox();

		mvhd.setCreationTime(startTime);
		mvhd.setModificationTime(startTime);
		mvhd.setNextTrackId(1);
		mvhd.setTimescale(MOVIE_TIMEBASE);
		mvhd.setDuration(duration);
		
		return mvhd;
	}
	
	private TrackBox createVideoTrackBox(int trackId) {
		TrackBox trak = new TrackBox();
		int trackTimescale = VIDEO_TIMEBASE;
		
		TrackHeaderBox tkhd = createVideoTrackHeaderBox(trackId);
		IndexTsAnalysis indexAnalysis = analyzeVideoIndex(videoIndex, VIDEO_TIMEBASE);
		EditBox edts = createEditBox(indexAnalysis);
		MediaBox mdia = createVideoMediaBox(trackTimescale, indexAnalysis);

		// The analysis and media boxes above have already read videoIndex and the cache, so both
		// can be released only after they are built.
		if (! layout.isFragmented()) {
			// Reference may be re-used by the library user
			videoIndex = null;
			decodeTimeStampsCache = null;
		}

		trak.addBox(tkhd);
		trak.addBox(edts);
		trak.addBox(mdia);
		
		return trak;
	}

	private TrackBox createAudioTrackBox(int trackId, AudioTrack at) {
		TrackBox trak = new TrackBox();
		int trackTimescale = at.sampleRate();
		
		TrackHeaderBox tkhd = createAudioTrackHeaderBox(trackId);
		IndexTsAnalysis indexAnalysis = analyzeAudioIndex(at.index(), trackTimescale);
		EditBox edts = createEditBox(indexAnalysis);
		MediaBox mdia = createAudioMediaBox(trackTimescale, at, indexAnalysis);

		// The index is needed by the analysis and the media box above, so it is released only
		// after both are built.
		if (! layout.isFragmented()) {
			// Reference may be re-used by the library user
			at.releaseIndex();
		}
		
		trak.addBox(tkhd);
		trak.addBox(edts);
		trak.addBox(mdia);
		
		return trak;
	}
	
	private TrackBox createSubtitleTrackBox(int trackId, SubtitleTrack st)
	{
	  TrackBox trak = new TrackBox();
	  int trackTimescale = SUBTITLE_TIMEBASE;

	  TrackHeaderBox tkhd = createSubtitleTrackHeaderBox(trackId);
	  IndexTsAnalysis indexAnalysis = analyzeSubtitleIndex(st.index(), trackTimescale);
	  EditBox edts = createEditBox(indexAnalysis);
	  MediaBox mdia = createSubtitleMediaBox(trackTimescale, st, indexAnalysis);

	  // Reference may be re-used by the library user
	  st.releaseIndex();

	  trak.addBox(tkhd);
	  trak.addBox(edts);
	  trak.addBox(mdia);

	  return trak;
	}
	
	
	
	private TrackExtendsBox createTrexBox(int trackId) {
		TrackExtendsBox trex = new TrackExtendsBox();
		
		trex.setTrackId(trackId);
		trex.setDefaultSampleDescriptionIndex(1L);
		trex.setDefaultSampleFlags(new SampleFlags());
		
		return trex;
	}
	
	private MovieExtendsBox createMvexBox() {
		MovieExtendsHeaderBox mehd = new MovieExtendsHeaderBox();
		mehd.setFragmentDuration(duration);

		MovieExtendsBox mvex = new MovieExtendsBox();
		
		mvex.addBox(mehd);

		// trex entries are created for every audio slot, which matches the ids used in the moov.
		if (hasVideo) {
			mvex.addBox(createTrexBox(VIDEO_TRACK_ID));
		}
		if (hasAudio) {
			for (int i = 0; i < audioTracks.size(); i++) {
				mvex.addBox(createTrexBox(BASE_AUDIO_TRACK_ID + i));
			}
		}
		
		return mvex;
	}
	
	private TrackFragmentHeaderBox createTrackFragmentHeader(int trackIndex) {
		TrackFragmentHeaderBox tfhd = new TrackFragmentHeaderBox();
		
		tfhd.setTrackId(trackIndex);
		tfhd.setDefaultBaseIsMoof(true);
		tfhd.setDefaultSampleFlags(new SampleFlags());
		
		return tfhd;
	}

	private TrackFragmentBaseMediaDecodeTimeBox createTrackFragmentBaseMediaDecodeTimeBox() {
		TrackFragmentBaseMediaDecodeTimeBox tfdt = new TrackFragmentBaseMediaDecodeTimeBox();
		
		tfdt.setVersion(1);
		// This reads the cache that loadTimestampsCache filled for this fragment, so that call has
		// to come first.
		tfdt.setBaseMediaDecodeTime(Math.max(0, decodeTimeStampsCache[0]));
		
		return tfdt;
	}
	
	private SampleFlags mkSampleFlags(boolean isSyncPoint) {
		return (isSyncPoint ?
				SYNCPOINT_SAMPLE_FLAGS :
				NON_SYNCPOINT_SAMPLE_FLAGS);	
	}
	
	/**
	 * Chooses the most compact trun encoding. A size shared by every sample goes into the tfhd
	 * default. If every sample is a sync point, the default flags say sync. If only the first
	 * sample is sync, it gets first-sample flags and the others use the non-sync default.
	 * Otherwise flags are written per sample.
	 */
	private TrackRunBox createTrackRunBox(TrackFragmentHeaderBox hdr, TrackIndex trackIndex, int timebase, boolean hasUnorderedDisplayTimestamps) {
		// The value -1 marks sample sizes that vary. Once it is set, it is never reset.
		long constSampleSize = trackIndex.getSampleLength(0);
		boolean allSync = trackIndex.getSampleIsSyncPoint(0);
		boolean firstSync = trackIndex.getSampleIsSyncPoint(0);
		
		for (int i=1; i < trackIndex.getSampleCount(); i++) {
			boolean isSync = trackIndex.getSampleIsSyncPoint(i);
			
			if (constSampleSize != -1L) {
				if (trackIndex.getSampleLength(i) != constSampleSize) {
					constSampleSize = -1L;
				}
			}
			if (allSync && !isSync) {
				allSync = false;
			}
			
			// firstSync is cleared as soon as any later sample is also a sync point, so it ends up
			// true only when sample 0 is the sole sync sample.
			if (firstSync && isSync) {
				firstSync = false;
			}
		}

		TrackRunBox trun = new TrackRunBox();
		trun.setVersion(1);
		trun.setDataOffsetPresent(true);
		trun.setSampleDurationPresent(true);
		trun.setSampleCompositionTimeOffsetPresent(hasUnorderedDisplayTimestamps);
		
		if (constSampleSize == -1L) {
			trun.setSampleSizePresent(true);
		} else {
			hdr.setDefaultSampleSize(constSampleSize);
		}
		
		if (allSync) {
			hdr.setDefaultSampleFlags(mkSampleFlags(true));
		} else if (firstSync) {
			hdr.setDefaultSampleFlags(mkSampleFlags(false));
			trun.setFirstSampleFlags(mkSampleFlags(true));
		} else {
			trun.setSampleFlagsPresent(true);
		}

		List<TrackRunBox.Entry> entries = new ArrayList<TrackRunBox.Entry>(trackIndex.getSampleCount());
		long sampleDuration = 1;

		for (int i=0; i < trackIndex.getSampleCount(); i++) {
			SampleFlags frameSampleFlags = mkSampleFlags(trackIndex.getSampleIsSyncPoint(i));
			int sampleCompositionTimeOffset = 0;
			
			long dts = decodeTimeStampsCache[i];
			if (hasUnorderedDisplayTimestamps) {
			  long pts = trackIndex.getSampleDisplayPts(i, timebase);
  			sampleCompositionTimeOffset = getCtsOffset(pts, dts);
			}

			// Sample duration is the distance to the next decode timestamp
			sampleDuration = decodeTimeStampsCache[i+1] - dts;
			
			entries.add(new TrackRunBox.Entry(sampleDuration, trackIndex.getSampleLength(i), frameSampleFlags, sampleCompositionTimeOffset));
		}
		
		trun.setEntries(entries);

		return trun;
	}

	/**
	 * Fills decodeTimeStampsCache from display timestamps clamped to zero, then forces them
	 * strictly increasing. The array is reused when it is already large enough, so entries past
	 * sampleCount may hold values from an earlier track. The return value reports only
	 * out-of-order input. Duplicates are repaired but do not cause a ctts or composition offsets.
	 */
	private boolean loadTimestampsCache(TrackIndex trackIndex, int timebase, boolean includeTerminalEntry) {
		// The terminal entry reads the index one position past the last sample. The trun needs it
		// so the last sample gets a duration from cache[i+1].
		int sampleCount = trackIndex.getSampleCount() + (includeTerminalEntry ? 1 : 0);
		
		if (decodeTimeStampsCache == null
			|| sampleCount > decodeTimeStampsCache.length) {
			decodeTimeStampsCache = new long[sampleCount];
		}

		boolean outOfOrder = false;
		boolean duplicates = false;
		long previousDts = -1;		

		for (int i=0; i < sampleCount; i++) {
			long dts = Math.max(0, trackIndex.getSampleDisplayPts(i, timebase));
			
			if (dts < previousDts) { outOfOrder = true; } else
			if (dts == previousDts) { duplicates = true; } 

			decodeTimeStampsCache[i] = dts;
			previousDts = dts;
		}
		
		if (outOfOrder || duplicates) {
			fixDecodeTimestamps(decodeTimeStampsCache, sampleCount);	
		}
		
		return outOfOrder;
	}
	
	/**
	 * Make the decode timestamps strictly increasing, by spreading out
	 * timestamps that are out of order or repeated.
	 * 
	 * @param decodeTimes The timestamps to fix, in place.
	 * @param sampleCount The number of entries to fix.
	 */
	protected static void fixDecodeTimestamps(long[] decodeTimes, int sampleCount) {
		for (int i = 0; i < sampleCount; i++) {
			long d = decodeTimes[i];

			if (i > 0 && decodeTimes[i - 1] >= d) {
				int fixIndex = i;
				while (fixIndex > 1 && decodeTimes[fixIndex - 1] >= d) {
					fixIndex--;
				}

				// This loop adds an increment to timestamps to fix
				long prev = decodeTimes[fixIndex - 1];
				for (int j = fixIndex; j < i; j++) {
					decodeTimes[j] = ++prev;
				}

				// After the rewrite, the current entry must still sit above the last rewritten
				// value, so it is raised to prev+1 if needed.
				d = Math.max(prev + 1, d);
			}

			decodeTimes[i] = d;
		}
	}

	private ByteBuffer createMoofBox() {
		// A fragment carries one track only. Video takes priority, and only the first audio track
		// can be fragmented.
		AudioTrack audioTrack = audioTracks.isEmpty() ? null : audioTracks.get(0);
		
		// First determine which track has a next fragment
		
		if (videoIndex != null && videoIndex.getSampleCount() > 0) {
			// Fail fast if track has audio samples and cannot mix types
			assert audioTrack == null || audioTrack.index().getSampleCount() == 0 : "can't mix audio and video fragments"; 
			
			return createMoofBoxForTrack(videoIndex, VIDEO_TRACK_ID, VIDEO_TIMEBASE);
		}

		if(audioTrack != null && audioTrack.index().getSampleCount() > 0) {
			assert videoIndex == null || videoIndex.getSampleCount() == 0 : "can't mix audio and video fragments";
			
			// The audio fragment uses the first audio track id and the track's sample rate as its
			// timebase.
			return createMoofBoxForTrack(audioTrack.index(), BASE_AUDIO_TRACK_ID, audioTrack.sampleRate());
		}

		return null;
	}

	private ByteBuffer createMoofBoxForTrack(TrackIndex index, int trackId, int trackTimebase) {
		// The cache must be loaded before the tfdt and trun are built, because both read it.
		boolean hasUnorderedDisplayTimestamps = loadTimestampsCache(index, trackTimebase, true);
		
		MovieFragmentBox moof = new MovieFragmentBox();
		
		MovieFragmentHeaderBox mfhd = new MovieFragmentHeaderBox();
	  // Every moof takes the next value from the shared allocator, so builders that share one
	  // allocator number their fragments as a single sequence.
	  mfhd.setSequenceNumber(sequenceNumberAllocator.incrementAndGet());
		moof.addBox(mfhd);
		
		TrackFragmentBox traf = new TrackFragmentBox();
		TrackFragmentHeaderBox hdr = createTrackFragmentHeader(trackId);
		traf.addBox(hdr);
		traf.addBox(createTrackFragmentBaseMediaDecodeTimeBox());

		TrackRunBox trun =
				createTrackRunBox(hdr,
						index,
						trackTimebase,
						hasUnorderedDisplayTimestamps);
		traf.addBox(trun);
		
		moof.addBox(traf);
		
		// With default-base-is-moof, the data offset counts from the start of the moof. The first
		// sample therefore begins after the whole moof and the 8-byte fragmented mdat header. The
		// moof size must be final before this is set, and the trun's own size does not depend on
		// the offset's value.
		trun.setDataOffset((int) (moof.getSize() + mdatHeaderSize));
		return bufferizeBox(moof);
	}
	
	private static class IndexTsAnalysis {
		boolean useCtts;
		long trackEditBoxPaddingMovieTicks;
		long trackMediaDurationAdjustment;
		long sampleTimeOffset;
		
    @Override
    public String toString() {
      return "IndexTsAnalysis [useCtts=" + useCtts + ", trackEditBoxPaddingMovieTicks="
          + trackEditBoxPaddingMovieTicks + ", trackMediaDurationAdjustment="
          + trackMediaDurationAdjustment + ", sampleTimeOffset=" + sampleTimeOffset + "]";
    }
	}
	
	private IndexTsAnalysis analyzeAudioIndex(TrackIndex index, int timebase) {
		return analyseIndex(index, timebase, false, false, 0);
	}

  private IndexTsAnalysis analyzeSubtitleIndex(TrackIndex index, int timebase) {
    return analyseIndex(index, timebase, false, false, 1);
  }

	private IndexTsAnalysis analyzeVideoIndex(TrackIndex index, int timebase) {
		return analyseIndex(index, timebase, true, true, 0);
	}
	
	/**
	 * Determine what content is needed to represent this track's
	 * sample index: whether a ctts box is needed and how the start
	 * of the track has to be padded by the edit list.
	 * 
	 * @param index
	 * @param timebase
	 * @param allowOutOfOrder do we allow displays to not be in decode order?
	 * @param startTimeDecrement amount of time to start the media early, in movie ticks
	 * @return analysis information regarding the content of the index
	 */
	private IndexTsAnalysis analyseIndex(TrackIndex index, int timebase, boolean allowOutOfOrder, boolean allowNoDisplayFrames, int startTimeDecrement)
	{
	  IndexTsAnalysis result = new IndexTsAnalysis();

	  // Allows ordering samples by composition time
	  boolean outOfOrder = loadTimestampsCache(index, timebase, false);

	  // Fragmented tracks carry their timing in the fragments
	  if (!layout.isFragmented() && index.getSampleCount() > 0)
	  {
	    result.useCtts = allowOutOfOrder && outOfOrder;
	    long firstFrameTime = decodeTimeStampsCache[0];
	    if (firstFrameTime > 0)
	    {
	      // Example at timebase 90000 with a first frame at 9000 and a decrement of 0: the padding
	      // is 9000*1000/90000 = 100 movie ticks, the media duration shrinks by 9000, and sample
	      // times shift by -9000 so that the first sample starts at zero. For subtitles (timebase
	      // 1000, decrement 1), a first frame at 500 gives a padding of 499 and an adjustment of
	      // -499.
	      result.trackEditBoxPaddingMovieTicks = Math.max(0, (firstFrameTime * MOVIE_TIMEBASE) / timebase - startTimeDecrement);
	      // don't bother with media box bigger than the edit box
	      result.trackMediaDurationAdjustment = Math.min(0, -firstFrameTime + ((startTimeDecrement * timebase) / MOVIE_TIMEBASE));

	      result.sampleTimeOffset = -firstFrameTime;
	    }
	  }

	  return result;
	}

	private TrackHeaderBox createVideoTrackHeaderBox(int trackId) {
		TrackHeaderBox tkhd = createGenericTrackHeaderBox(trackId);
		
		if (videoMatrix != null) {
			tkhd.setMatrix(videoMatrix);
		}
		tkhd.setWidth(visualSampleEntry.getWidth());
		tkhd.setHeight(visualSampleEntry.getHeight());
		
		return tkhd;
	}
	
	private TrackHeaderBox createAudioTrackHeaderBox(int trackId) {
		TrackHeaderBox tkhd = createGenericTrackHeaderBox(trackId);
		tkhd.setAlternateGroup(1);
		tkhd.setVolume(1);
		
		return tkhd;
	}

  private TrackHeaderBox createSubtitleTrackHeaderBox(int trackId)
  {
    TrackHeaderBox tkhd = createGenericTrackHeaderBox(trackId);
    tkhd.setAlternateGroup(1);

    return tkhd;
  }
  
	
	private TrackHeaderBox createGenericTrackHeaderBox(int trackId) {
		TrackHeaderBox tkhd = new TrackHeaderBox();

    // Track enabled so that we can use it to play the clip
		tkhd.setEnabled(true);	
		// Should always be inside the movie
		tkhd.setInMovie(true);
		tkhd.setCreationTime(startTime);
		tkhd.setModificationTime(startTime);
		tkhd.setTrackId(trackId);
		tkhd.setDuration(duration);

		return tkhd;
	}
	
	/**
	 * Builds the edit list in movie ticks. If the padding reaches the full duration, the whole
	 * track is one empty edit (media time -1). Otherwise an empty edit covers the padding and a
	 * second edit plays from media time 0. For example, a duration of 10000 with a padding of 100
	 * gives entries (100, -1) and (9900, 0).
	 */
	private EditBox createEditBox(IndexTsAnalysis indexAnalysis){
		EditBox edts = new EditBox();
		EditListBox elst = new EditListBox();
		
		if (indexAnalysis.trackEditBoxPaddingMovieTicks >= duration) {
			// the padding covers the whole duration: the track shows nothing
			EditListBox.Entry elstEntry = new EditListBox.Entry(elst, duration, -1, 1.0d);
			elst.setEntries(CollectionUtil.list(elstEntry));
		} else if (indexAnalysis.trackEditBoxPaddingMovieTicks > 0) {
			EditListBox.Entry elstPadEntry = new EditListBox.Entry(elst, indexAnalysis.trackEditBoxPaddingMovieTicks, -1, 1.0d);
			EditListBox.Entry elstEntry = new EditListBox.Entry(elst, duration - indexAnalysis.trackEditBoxPaddingMovieTicks, 0, 1.0d);
			elst.setEntries(CollectionUtil.list(elstPadEntry, elstEntry));
		} else {
		  // normal case: an edit box that does not alter anything
	    EditListBox.Entry elstEntry = new EditListBox.Entry(elst, duration, 0, 1.0d);
			elst.setEntries(CollectionUtil.list(elstEntry));
		}

		for (EditListBox.Entry e : elst.getEntries()) {
		  // Use version 1 when a value does not fit in 32 bits
			if (e.getMediaTime() != (int) e.getMediaTime() 
			    || e.getSegmentDuration() != (int) e.getSegmentDuration()
			    || e.getSegmentDuration() > 0x7fffffff
			    ) {
        elst.setVersion(1);
        break;				
			}
		}
		
		edts.addBox(elst);
		
		return edts;
	}
	
	private MediaBox createVideoMediaBox(int trackTimescale, IndexTsAnalysis indexAnalysis) {
		MediaBox mdia = new MediaBox();
		
		mdia.addBox(createMediaHeaderBox(trackTimescale, videoIndex, indexAnalysis));
		mdia.addBox(createHandlerBox("mhlr", "vide", "VideoHandler"));
		mdia.addBox(createVideoMediaInformationBox(trackTimescale, indexAnalysis));
		
		return mdia;
	}

	private MediaBox createAudioMediaBox(int trackTimescale, AudioTrack at, IndexTsAnalysis indexAnalysis) {
		MediaBox mdia = new MediaBox();
		
		mdia.addBox(createMediaHeaderBox(trackTimescale, at.index(), indexAnalysis));
		mdia.addBox(createHandlerBox("mhlr", "soun",
		    at.label() != null && !at.label().isEmpty()
		      ? at.label()
		      : "SoundHandler"));
		mdia.addBox(createAudioMediaInformationBox(trackTimescale, at, indexAnalysis));
		
		return mdia;
	}

  private MediaBox createSubtitleMediaBox(int trackTimescale, SubtitleTrack st,
    IndexTsAnalysis indexAnalysis)
  {
    MediaBox mdia = new MediaBox();
    mdia.addBox(createMediaHeaderBox(trackTimescale, st.index(), indexAnalysis));
    mdia.addBox(createHandlerBox("mhlr", "sbtl", "SubtitleHandler"));
    mdia.addBox(createSubtitleMediaInformationBox(trackTimescale, st, indexAnalysis));
    return mdia;
  }
	
	private MediaHeaderBox createMediaHeaderBox(int trackTimescale, TrackIndex trackIndex, IndexTsAnalysis indexAnalysis) {
		MediaHeaderBox mdhd = new MediaHeaderBox();
		
		mdhd.setCreationTime(startTime);
		mdhd.setModificationTime(startTime);
		mdhd.setTimescale(trackTimescale);
		if (fileType == FileType.MOV) {
		  // ".MOV" as unknown language
		  mdhd.setLanguage("```");
		}
        
		// Movie milliseconds are converted to the track timescale, and then the start shift is
		// removed. For example, 10000 ms at 90000 gives 900000, which becomes 891000 after an
		// adjustment of -9000.
		long mediaDuration = (trackTimescale * duration) / MOVIE_TIMEBASE;
    mediaDuration += indexAnalysis.trackMediaDurationAdjustment;
    mdhd.setDuration(mediaDuration);
		
		return mdhd;
	}
	
	private MyHandlerBox createHandlerBox(String componentType, String handlerType, String handlerName) {
		MyHandlerBox hdlr = new MyHandlerBox();
		if (fileType == FileType.MOV) {
		  hdlr.setComponentType(componentType);
		}
		hdlr.setHandlerType(handlerType);
		hdlr.setName(handlerName, fileType == FileType.MP4);
		
		return hdlr;
	}
	
	private MediaInformationBox createVideoMediaInformationBox(int timescale, IndexTsAnalysis indexAnalysis) {
		MediaInformationBox minf = new MediaInformationBox();
		
		minf.addBox(new VideoMediaHeaderBox());
		minf.addBox(createHandlerBox("dhlr", "url ", "DataHandler"));
		minf.addBox(createDataInformationBox());
		minf.addBox(createSampleTableBox(new VideoSampleTableBoxProvider(visualSampleEntry, videoIndex), timescale, indexAnalysis));
		
		return minf;
	}

	private MediaInformationBox createAudioMediaInformationBox(int timescale, AudioTrack at, IndexTsAnalysis indexAnalysis) {
		MediaInformationBox minf = new MediaInformationBox();
		
		minf.addBox(new SoundMediaHeaderBox());
		minf.addBox(createHandlerBox("dhlr", "url ", "DataHandler"));
		minf.addBox(createDataInformationBox());
		minf.addBox(createSampleTableBox(new AudioSampleTableBoxProvider(at), timescale, indexAnalysis));
		
		return minf;
	}

  private MediaInformationBox createSubtitleMediaInformationBox(int timescale, SubtitleTrack st,
    IndexTsAnalysis indexAnalysis)
  {
    MediaInformationBox minf = new MediaInformationBox();

    minf.addBox(new NullMediaHeaderBox());
    minf.addBox(createHandlerBox("dhlr", "url ", "DataHandler"));
    minf.addBox(createDataInformationBox());
    minf.addBox(createSampleTableBox(new SubtitleSampleTableBoxProvider(st), timescale, indexAnalysis));

    return minf;
  }
	
	private DataInformationBox createDataInformationBox() {
		DataInformationBox dinf = new DataInformationBox();
		
		dinf.addBox(createDataReferenceBox());
		
		return dinf;
	}
	
	private DataReferenceBox createDataReferenceBox() {
		DataReferenceBox dref = new DataReferenceBox();
		DataEntryUrlBox urlBox = new DataEntryUrlBox();
		urlBox.setFlags(1);
		dref.addBox(urlBox);
		
		return dref;
	}
	
	/**
	 * Every track's chunk offset array is recorded in absoluteOffsets. The recorded array is the
	 * same one handed to the chunk offset box, so a later adjustOffsets changes what the box
	 * writes. For that reason the array must not be copied or replaced after this point.
	 */
	private SampleTableBox createSampleTableBox(SampleTableBoxProvider provider, int timescale, IndexTsAnalysis indexAnalysis) {
		SampleTableBox stbl = new SampleTableBox();

		SampleDescriptionBox stsd = provider.createSampleDescriptionBox();
        TrackIndex index = provider.index();
		    
		SampleToChunkBox stsc = new SampleToChunkBox();
		TimeToSampleBox stts = new TimeToSampleBox();
		SyncSampleBox stss = provider.hasSyncSampleBox() ? new SyncSampleBox() : null;
		SampleSizeBoxFixed stsz = new SampleSizeBoxFixed();
		CompositionTimeToSample ctts = indexAnalysis.useCtts ? new CompositionTimeToSample() : null;
    int subsampleSize = provider.subsampleSize(timescale);
    
    ChunkOffsetBuffer chunkOffsets = new ChunkOffsetBuffer(index.getSampleCount());
				
    if (! layout.isFragmented()) {
      // Fragmented files carry the sample index in the fragments
      fillSampleIndexBoxes(
        stsc, stts, ctts, stss, stsz, chunkOffsets,
        index, timescale, subsampleSize, indexAnalysis.sampleTimeOffset, provider.trackDescription());
    }
    
    // Add the boxes
    long[] chunkOffsetArray = chunkOffsets.toArray();
    this.absoluteOffsets.add(chunkOffsetArray);
    Box chunkOffsetBox;
    // Only the last offset decides between 32-bit and 64-bit offsets, so the offsets are expected
    // to be ascending. The check is made before adjustOffsets adds the layout delta.
    if (chunkOffsetArray.length > 0
      && chunkOffsetArray[chunkOffsetArray.length-1] >= 0x100000000L) {
      ChunkOffset64BitBox stco = new ChunkOffset64BitBox();
      try {
        // ChunkOffset64BitBox is given the array through its private field rather than a setter,
        // so the box holds this exact array.
        ChunkOffset64BitBox_chunkOffsets.set(stco, chunkOffsetArray);        
      } catch (Throwable t) {
        throw new Error(t);
      }
      chunkOffsetBox = stco;
    } else {
      StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
      stco.setChunkOffsets(chunkOffsetArray);
      chunkOffsetBox = stco;
    }
    
    stbl.addBox(stsd);
    stbl.addBox(stts);
    if (ctts != null) stbl.addBox(ctts);
    // stss is added only when sample numbers were set. When every sample is a sync point it is
    // left out, which means all samples are sync.
    if (stss != null && stss.getSampleNumber() != null) stbl.addBox(stss);
    stbl.addBox(stsc);
    stbl.addBox(stsz);
    stbl.addBox(chunkOffsetBox);
    
		return stbl;
	}
	
	private class ChunkOffsetBuffer {
	  private long[] offsets;
	  private int chunkCount;
	  
	  public ChunkOffsetBuffer(int capacity) {
	    offsets = new long[capacity];
	  }
	  
	  /**
	   * When every slot was used, the backing array itself is returned. Otherwise a trimmed copy
	   * is returned, and that copy becomes the shared array.
	   */
	  public long[] toArray() {
	    if (chunkCount == this.offsets.length) {
	      return offsets;
	    } else {
	      return Arrays.copyOf(offsets, chunkCount);	    
	    }
	  }
	  
	  /**
	   * Capacity equals the index sample count. At most one chunk is added per index sample, so
	   * the array cannot overflow.
	   */
	  public void addChunk(long offset) {
	    this.offsets[this.chunkCount++] = offset;
	  }
	  
	  /**
	   * Chunk numbers in stsc are 1-based.
	   */
	  public int getNextChunkNumber() {
	    return this.chunkCount + 1;
	  }
	}
	
	/**
	 * Fill in the sample index boxes.
	 */
	private void fillSampleIndexBoxes(
	    SampleToChunkBox stsc, TimeToSampleBox stts, CompositionTimeToSample ctts, SyncSampleBox stss, SampleSizeBoxFixed stsz, ChunkOffsetBuffer chunkOffsets,
	    TrackIndex trackIndex, int timescale, int fixedSubSampleLength, long sampleTimeOffset, String trackDescr)
  {
    int sampleCount = trackIndex.getSampleCount();
    TimeToSampleBox.Entry lastSttsEntry = null;
    CompositionTimeToSample.Entry lastCttsEntry = null;

    // A fixedSubSampleLength of 0 means one MP4 sample per index sample, each in its own chunk. A
    // non-zero value splits each index sample into length/fixedSubSampleLength MP4 samples of
    // constant size, all placed in one chunk.
    if (fixedSubSampleLength == 0) {
      // One mp4 sample per index sample

      // Sample sync
      int syncSampleCount = 0;
      if (stss != null) {
        // list of all sampleNumbers which are syncSamples.
        for (int i = 0; i < sampleCount; i++) { 
          boolean isSyncPoint = trackIndex.getSampleIsSyncPoint(i);
          if (isSyncPoint) {
            syncSampleCount ++;
          }
        }
        // When every sample is a sync point, the stss table is not allocated, and the count is
        // zeroed so the loop below skips filling it.
        if (syncSampleCount != sampleCount) {
          // List was not required if all samples are sync points
          stss.setSampleNumber(new long[syncSampleCount]);
        } else {
          syncSampleCount = 0;
        }
      }

      stsc.setEntries(CollectionUtil.list(
          new SampleToChunkBox.Entry(1, 1, 1)));
      stsz.setSampleCount(sampleCount);
      stts.setEntries(new ArrayList<TimeToSampleBox.Entry>(sampleCount));
      if (ctts != null) {
        ctts.setEntries(new ArrayList<CompositionTimeToSample.Entry>(sampleCount));
      }

      int syncSampleIndex = 0;
      long lastDts = -1;
      for (int i = 0; i < sampleCount; i++) {
        
        // compute stts entries - pretty easy, using the cached entries
        long dts = decodeTimeStampsCache[i];
        // Decode times are shifted by the edit-list offset and then clamped so none goes below
        // zero.
        dts = Math.max(0, dts + sampleTimeOffset);
        // Each stts delta belongs to the previous sample. The last sample's duration is added
        // after the loop.
        if (i > 0) {
          long delta = dts - lastDts;
          if (lastSttsEntry != null && lastSttsEntry.getDelta() == delta) {
            // So many samples with the same length :-). We only need one.
            lastSttsEntry.setCount(lastSttsEntry.getCount() + 1);
          } else {
            stts.getEntries().add(lastSttsEntry = new TimeToSampleBox.Entry(1, delta));
          }
        }
        lastDts = dts;

        // compute ctts entries from the display timestamps
        if (ctts != null) {
          long pts = trackIndex.getSampleDisplayPts(i, timescale);
          pts = Math.max(0, pts + sampleTimeOffset);               
          int offset = getCtsOffset(pts, dts);

          if (lastCttsEntry != null && lastCttsEntry.getOffset() == offset) {
            // So many samples with the same length :-). We only need one.
            lastCttsEntry.setCount(lastCttsEntry.getCount() + 1);
          } else {
            ctts.getEntries().add(lastCttsEntry = new CompositionTimeToSample.Entry(1, offset));
          }                
        }

        // one chunk per sample
        chunkOffsets.addChunk(trackIndex.getSampleOffset(i));

        // sample size for each sample distinctly
        int sampleLength = trackIndex.getSampleLength(i);
        // The sample size stays a single shared value until a size differs. Then the per-sample
        // array is created and back-filled with the shared size for samples 0..i-1, and a sample
        // size of 0 marks the array as the one in use.
        if (stsz.getSampleSizes().length == 0) {
          if (i == 0) {
            stsz.setSampleSize(sampleLength);
          } else if (sampleLength != stsz.getSampleSize()) {
            stsz.setSampleSizes(new long[sampleCount]);
            Arrays.fill(stsz.getSampleSizes(), 0, i, stsz.getSampleSize());
            stsz.getSampleSizes()[i] = sampleLength;
            // hack to indicate that the array is in use
            stsz.setSampleSize(0);
          }
        } else {
          stsz.getSampleSizes()[i] = sampleLength;
        }

        // Sample Sync
        if (syncSampleCount > 0) {
          boolean isSyncPoint = trackIndex.getSampleIsSyncPoint(i);
          if (isSyncPoint) {
            // stss sample numbers are 1-based.
            stss.getSampleNumber()[syncSampleIndex++] = i + 1;
          }
        }
      }

    } else {
      // Forced rate

      // Many samples in a chunk on a sample-by-sample basis
      stsc.setEntries(new ArrayList<SampleToChunkBox.Entry>(sampleCount));
      stsz.setSampleSize(fixedSubSampleLength); // each received subsample as a sample length
      stts.setEntries(new ArrayList<TimeToSampleBox.Entry>(sampleCount));

      long lastMp4Pts = 0;
      int currentSamplesPerChunk = -1;     
      int discardedCount = 0;
      for (int i = 0; i < sampleCount; i++) {
        // conceptual MP4 sample
        int mp4sampleCount = trackIndex.getSampleLength(i) / fixedSubSampleLength;
        long sampleMp4Pts = decodeTimeStampsCache[i];
        long expectedNextPts = lastMp4Pts + 1;

        // accept if no jitter, or if the sample starts at most half
        // its mp4 sample count before the expected position
        if (mp4sampleCount != 0 
            && 
            sampleMp4Pts >= expectedNextPts - (mp4sampleCount>>1)) {
          if (mp4sampleCount != currentSamplesPerChunk) {
            currentSamplesPerChunk = mp4sampleCount;        

            // New run of chunks with this many mp4 samples per chunk
            stsc.getEntries().add(
                new SampleToChunkBox.Entry(chunkOffsets.getNextChunkNumber(), mp4sampleCount, 1));
          }

          // Each index sample becomes one chunk
          chunkOffsets.addChunk(trackIndex.getSampleOffset(i));

          // First mp4 sample pts should match or be a bit more
          // than the last sample available in the last chunk
          // go from there on a frame-per-frame basis
          long firstDelta = sampleMp4Pts - lastMp4Pts;
          // The first accepted sample has no predecessor, so it produces no stts delta.
          if (stsz.getSampleCount() != 0) {
            // on second and subsequent accepted sample, 
            // we need timing data
            if (firstDelta < 1 + (mp4sampleCount >> 1)) {
              // jitter of less than half a sample is ignored
              firstDelta = 1;
            }

            // New entries start with a count of 0 because the count is increased right below.
            if (lastSttsEntry == null || lastSttsEntry.getDelta() != firstDelta) {  
              stts.getEntries().add(
                  lastSttsEntry = new TimeToSampleBox.Entry(0, firstDelta));
            }
            lastSttsEntry.setCount(lastSttsEntry.getCount() + 1);
          }
          lastMp4Pts += firstDelta;

          // Do we have other mp4samples per conceptual sample?
          if (mp4sampleCount > 1) {
            // We are adding a number of constant delta samples
            if (lastSttsEntry == null || lastSttsEntry.getDelta() != 1) {
              stts.getEntries().add(
                  lastSttsEntry = new TimeToSampleBox.Entry(0, 1));
            }
            lastSttsEntry.setCount(lastSttsEntry.getCount() + mp4sampleCount - 1);
            lastMp4Pts += mp4sampleCount - 1;
          }
          stsz.setSampleCount((int) stsz.getSampleCount() + mp4sampleCount);
        } else {
          discardedCount ++;
        }        
      }

      if (discardedCount > 0) {
        LOG.info("Discarded %s audio frames due to PTS jitter", discardedCount);      	
      }
    }
    
    // last entry correction: the last sample also needs a duration
    if (lastSttsEntry != null) {
      lastSttsEntry.setCount(lastSttsEntry.getCount() + 1);
    } else {
      // source is too short to have any delta
      stts.getEntries().add(new TimeToSampleBox.Entry(1, 1));
    }
	}

  /**
   * pts and dts are in the same timescale. With VIDEO_TIMEBASE, the clamp is 900000 / 90000 = 10
   * seconds either way. Larger gaps are silently capped.
   */
  private static int getCtsOffset(long pts, long dts) {
    // CTS offsets are signed 32-bit values, clamped to +/- 900000
    return (int) Math.max(-900000, Math.min(900000, pts - dts));
  }
	
  private static VisualSampleEntry createVisualSampleEntryBox(VideoStreamMetadata videoMeta, Long averageVideoBitrate) throws IOException {
    VisualSampleEntry vse;

    switch(videoMeta.codec.dbValue()) {
      // codecs with a configuration box
      case 2:
        vse = new VisualSampleEntry("avc1");
        MyAvccBox avcBox = createAvcConfigurationBox(videoMeta.codecData);
        if (avcBox != null) {
          vse.addBox(avcBox);
        }
        break;
      case 19:
        vse = new VisualSampleEntry("hvc1");
        HevcConfigurationBox hevcBox = createHevcConfigurationBox(videoMeta.codecData);
        if (hevcBox != null) {
          vse.addBox(hevcBox);
        }
        break;
        
      case 12:
        vse = new VisualSampleEntry("jpeg");
        break;
      case 11:
        vse = new VisualSampleEntry("mp4v");
        vse.addBox(createEsDescriptorBox(createMpeg4part2VideoEsDescriptor(videoMeta.codecData)));
        break;
            
      default:
        throw new IOException("Don't know how to encode VisualSampleEntry for video codec " + videoMeta.codec);
    }
        
    vse.setFrameCount(1);     
    
    // Set movie and pixel sizes
    Dimension frameSize = videoMeta.getSafeFrameSize();
    vse.setWidth(frameSize.width);
    vse.setHeight(frameSize.height);

    // without a PixelAspectRatioAtom 'pasp' a 1:1 ratio is assumed
    if (!VideoDar.hasSquarePixels(frameSize, videoMeta.dar)) {
      PixelAspectRationAtom pasp = new PixelAspectRationAtom();
      Dimension pixelAspect = VideoDar.computePixelAspectRatio(frameSize, videoMeta.dar);
      pasp.sethSpacing(pixelAspect.width);
      pasp.setvSpacing(pixelAspect.height);
      vse.addBox(pasp);
    }
    
    // add a bit rate box when the average bitrate is known
    if (averageVideoBitrate != null) {
      BitRateBox bitrateBox = new BitRateBox();
      bitrateBox.setAvgBitrate(averageVideoBitrate);
      vse.addBox(bitrateBox);
    }
    
    return vse;
  }

	
	private AudioSampleEntry createAudioSampleEntryBox(AudioStreamMetadata audioMeta) throws IOException {
    AudioSampleEntry ase;

    switch(audioMeta.codec.dbValue()) {
      case 1:
        ase = new AudioSampleEntry("mp4a");
        ase.addBox(createEsDescriptorBox(createAacEsDescriptor(audioMeta.codecData)));
        break;
      case 13:
        if (fileType == FileType.MP4) {
          ase = new AudioSampleEntry("mp4a");
          ase.addBox(createEsDescriptorBox(createMpegAudioEsDescriptor()));
        } else {
          ase = new AudioSampleEntry(".mp2");
          ase.setSoundVersion(1);
          // This rounds bits up to whole bytes. For example, 12 bits gives 2.
          ase.setBytesPerSample((audioMeta.sampleBits+7)>>3);
          ase.setSamplesPerPacket(1152);
          ase.setCompressionId(65534);
          
          AudioChannelLayoutBox channelLayout = new AudioChannelLayoutBox();
          channelLayout.setNumChannels(audioMeta.channels);
          ase.addBox(channelLayout);
        }
        break;
        
      case 256:
        ase = new AudioSampleEntry("mp4a");
        ase.addBox(createEsDescriptorBox(createMpegAudioEsDescriptor()));
        break;
        
      // codecs without a configuration box
      case 3:
        ase = new AudioSampleEntry("sowt");
        break;
      case 9: 
        ase = new AudioSampleEntry("alaw");
        break;
      case 15:
        ase = new AudioSampleEntry("ulaw");
        break;
                
      default:
        throw new IOException("Don't know how to encode AudioSampleEntry for audio codec " + audioMeta.codec);
    }
    
    // Datafile has audio metadata
    ase.setSampleRate(audioMeta.sampleRate);
    ase.setSampleSize(audioMeta.sampleBits);
    ase.setChannelCount(audioMeta.channels);

    return ase;			
	}
	
	private static ESDescriptorBox createEsDescriptorBox(ESDescriptor esDescriptor) {
		ESDescriptorBox esds = new ESDescriptorBox();
		ByteBuffer data = esDescriptor.serialize();
		// serialize leaves the position at the end, and flipping exposes the written bytes.
		data.flip();
		esds.setData(data);
		return esds;
	}
	
	private static ESDescriptor createMpeg4part2VideoEsDescriptor(byte[] videoCodecBytes) {
		ESDescriptor esd = new ESDescriptor();
		DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
		dcd.setObjectTypeIndication(0x20); // mpeg-4 video
		dcd.setStreamType(0x4);
		if (videoCodecBytes == null) {
		  LOG.info("No codec extra data for MPEG4 track");
		} else {
  		DecoderSpecificInfo dsi = new DecoderSpecificInfo();
  		dsi.setData(videoCodecBytes);
  		dcd.setDecoderSpecificInfo(dsi);
		}
		dcd.setMaxBitRate(2045930L);
		dcd.setAvgBitRate(2045930L);
		SLConfigDescriptor slcd = new SLConfigDescriptor();
		slcd.setPredefined(2);
		esd.setEsId(1);
		esd.setDecoderConfigDescriptor(dcd);
		esd.setSlConfigDescriptor(slcd);

		return esd;
	}
	
	private static ESDescriptor createAacEsDescriptor(byte[] extraData) {
		ESDescriptor esd = new ESDescriptor();
		AudioSpecificConfig asc = 
		    extraData == null  
		    ? null
		    : new ExtraDataAudioSpecificConfig(extraData);
		DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
		dcd.setObjectTypeIndication(0x40);
		dcd.setStreamType(0x5);
		dcd.setAudioSpecificInfo(asc);
		dcd.setMaxBitRate(69959L);
		dcd.setAvgBitRate(69959L);
		SLConfigDescriptor slcd = new SLConfigDescriptor();
		slcd.setPredefined(2);
		esd.setEsId(2);
		esd.setDecoderConfigDescriptor(dcd);
		esd.setSlConfigDescriptor(slcd);
		
		return esd;
	}

	private static ESDescriptor createMpegAudioEsDescriptor() {
		ESDescriptor esd = new ESDescriptor();
		DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
		dcd.setObjectTypeIndication(0x6B);
		dcd.setStreamType(0x5);
		SLConfigDescriptor slcd = new SLConfigDescriptor();
		slcd.setPredefined(2);
		esd.setEsId(2);
		esd.setDecoderConfigDescriptor(dcd);
		esd.setSlConfigDescriptor(slcd);			    
		return esd;
	}
	
	private static MyAvccBox createAvcConfigurationBox(byte[] codecExtraData) {
		H264ExtraData ed = H264ExtraData.fromCodecExtraData(codecExtraData);
		if (ed == null) {
		  LOG.info("No codec extra data for H264 track");
		  return null;
		}
		
		// Convert the extra data to the MP4 avcC layout
		ByteBuffer avcc = ed.toMp4Avcc();
		if (avcc == null) {
		  LOG.info("Invalid codec extra data for H264 track");
		  return null;		  
		}
		return MyAvccBox.create(avcc);		
	}

	private static HevcConfigurationBox createHevcConfigurationBox(byte[] codecExtraData)
	{
	  H265ExtraData ed = H265ExtraData.fromCodecExtraData(codecExtraData);
	  if(ed == null)
	  {
	    LOG.info("No codec extra data for H265 track");
	    return null;
	  }

	  // Convert the extra data to an MP4 decoder configuration record
	  HevcDecoderConfigurationRecord hvcc = ed.toMp4ConfigRecord(true);
	  if(hvcc == null)
	  {
	    LOG.info("Invalid codec extra data for H265 track");
	    return null;
	  }
	  HevcConfigurationBox box = new HevcConfigurationBox();
	  box.setHevcDecoderConfigurationRecord(hvcc);
	  return box;
	}
	
	private TextSampleEntry createSubtitleSampleEntryBox(SubtitleStreamMetadata subtitleMeta)
	{
		TextSampleEntry tse = new TextSampleEntry("tx3g");
		tse.setDataReferenceIndex(1);
		tse.setHorizontalJustification(1);
		tse.setVerticalJustification(255);
		
		TextSampleEntry.StyleRecord sr = new TextSampleEntry.StyleRecord(0, 0, 1, 0,
		  subtitleMeta.fontSize,
		  new int[] {0xFF, 0xFF, 0xFF, 0xFF});
		tse.setStyleRecord(sr);
		
		FontTableBox ftb = new FontTableBox();
		ftb.getEntries().add(new FontTableBox.FontRecord(1, "Serif"));
		tse.addBox(ftb);
		
		return tse;
	}
}
