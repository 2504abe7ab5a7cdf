/*
 * Builds seek indexes for MP4/MOV files by walking top-level boxes through asynchronous stream
 * reads and turning their sample tables into per-track arrays of display times, file positions,
 * sizes and flags. IndexLoader drives the reads: small reads walk box headers, a box worth parsing
 * is fetched whole and parsed in memory, and the moov box yields track metadata and one sample
 * indexer per track. Later moof fragments add more indexers, chained after the moov ones, and
 * populateIndex drains each indexer into a PrecomputedVideoFileIndex that is reported through
 * loadedIndex. The moov offset and size found during the scan are exposed through
 * createFormatMediaInfo and accepted by the constructor, so a later load can read moov in one
 * request. Static helpers dump box trees and check MPEG audio frames for debugging.
 */
package com.albenex.pss.mediaserver.video;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.ItemLocationBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.coremedia.iso.boxes.fragment.SampleFlags;
import com.coremedia.iso.boxes.fragment.TrackExtendsBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBaseMediaDecodeTimeBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackRunBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.ArithmeticOverflowException;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import com.albenex.pss.util.mp4.MyAvccBox;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;
import com.albenex.pss.util.mp4.MySampleDependencyTypeBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.boxes.apple.PixelAspectRationAtom;
import com.googlecode.mp4parser.boxes.mp4.AbstractDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BaseDescriptor;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Mp4FileVideoSource extends BaseIndexedFileVideoSource {
	
	/**
	 * Caps how many completed reads dataRead performs before it stops scanning, so a file with no
	 * moov near its start fails instead of being read to the end.
	 */
	public enum Mp4BoxSearchDepth {
		SHORT(8),
		NORMAL(20),
		DEEP(50);
		public final int maxReads;
		private Mp4BoxSearchDepth(int maxReads) {
			this.maxReads = maxReads;
		}
	}
	
	static {
		// Runs once when the class is loaded, before any instance parses a file.
		Mp4ParseUtil.setupAndCheckAssertions();
	}
	
	private final static Log LOG = Log.makeLog();
	
	/**
	 * Upper bound on entries per index. Each indexer throws IOException once its count reaches
	 * this value, so a count exactly equal to it already fails. It is a mutable static field, read
	 * at check time.
	 */
	public static int MAX_INDEX_ENTRIES = 1_152_000;
	/**
	 * Largest moov or moof box that is loaded into memory; a larger box ends the load with a "too
	 * big" error instead of a read.
	 */
	public static int MAX_MOV_ATOM_SIZE = 16_000_000;
	
	/**
	 * NORMAL allows 20 reads before the scan ends.
	 */
	private Mp4BoxSearchDepth searchDepth = Mp4BoxSearchDepth.NORMAL;
	/**
	 * Shared by all instances; when set, it receives the header user-box bytes found in a moov
	 * together with the stream hash key.
	 */
	private static BiConsumer<byte[], String> pssHeaderUserBoxProcessor;
	
	/**
	 * Selects the first audio track.
	 */
	public Mp4FileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoFormatMediaInfo mediaInfo) {
		this(stream, externalMetadata, mediaInfo, 0);
	}

	/**
	 * With no mediaInfo, or no stored moov size, moovSize stays 0 and loadIndex scans from file
	 * offset 0. A stored size lets loadIndex read the whole moov box in one request.
	 */
	public Mp4FileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoFormatMediaInfo mediaInfo, int selectedAudioTrackIndex) {
		super(stream, externalMetadata);
		this.selectedAudioTrackIndex = selectedAudioTrackIndex;
		if (mediaInfo != null) {
			this.moovOffset = mediaInfo.moovOffset != null ? mediaInfo.moovOffset : 0;
			this.moovSize = mediaInfo.moovSize != null ? mediaInfo.moovSize : 0;
		}
	}
	
	/**
	 * Read on each dataRead callback, so it should be set before startLoadingIndex to apply to the
	 * whole scan.
	 */
	public void setSearchDepth(Mp4BoxSearchDepth searchDepth) {
		this.searchDepth = searchDepth;
	}

	@Override
	protected void startLoadingIndex(Metrics metrics) {
		// Returns as soon as the first read is issued; the result arrives later through
		// loadedIndex, either from the read callbacks or from a parse step.
		new IndexLoader(metrics).loadIndex();
	}

	@Override
	protected VideoFileIndexes readCachedIndexes() {
		// Cached indexes are keyed by the stream hash key, the same key writeCachedIndex uses.
		return VideoFileIndexCache.getIndexes(stream.getHashKey());
	}
	
	@Override
	protected void writeCachedIndex(VideoFileIndexes indexes) {
		VideoFileIndexCache.putIndexes(stream.getHashKey(), indexes);
	}


	/**
	 * LOAD_BOX asks for a read of loadBoxLength bytes at readOffset; NEXT_BOX means the box was
	 * skipped or consumed; TOO_SHORT means the buffer lacks a full header. ERROR and FINISHED mean
	 * loadedIndex has already been called, so the caller must only return.
	 */
	private enum ParseBoxResult {
		LOAD_BOX,
		NEXT_BOX,
		TOO_SHORT,
		ERROR,
		FINISHED,
	}

	/**
	 * One index row. displayTime is in seconds; offset and length are file bytes and may cover
	 * several consecutive samples when a MoovSampleIndexer merges them.
	 */
	private static class IndexEntry {
		double displayTime;
		boolean syncPoint;
		boolean disposable;
		long offset;
		int length;
	}

	/**
	 * Callers must call getIndexEntryCount before the first getNextIndexEntry and then call
	 * getNextIndexEntry exactly that many times; CombinedSampleIndexer only fills its per-part
	 * counts in getIndexEntryCount.
	 */
	private static interface SampleIndexer {
		public int getIndexEntryCount() throws IOException;
		public IndexEntry getNextIndexEntry() throws IOException;
		public long getTimebase();
	}

	/**
	 * Concatenates indexers in order, such as a moov indexer followed by one indexer per fragment
	 * track run, presenting them as one sequence.
	 */
	private static class CombinedSampleIndexer implements SampleIndexer {

		List<SampleIndexer> indexers;
		Integer indexEntryCount;
		List<Integer> entryCounts;
		/**
		 * Starts at -1 so the first getNextIndexEntry moves to part 0.
		 */
		int i = -1;
		int remaining;

		public CombinedSampleIndexer(SampleIndexer existing, SampleIndexer additional) {
			indexers = CollectionUtil.list(existing, additional);
		}

		public CombinedSampleIndexer append(SampleIndexer additional) {
			indexers.add(additional);
			return this;
		}

		/**
		 * Computed once and cached. The check after each part catches a negative part count, int
		 * overflow of the running total, and reaching MAX_INDEX_ENTRIES; for parts of 500 and 300
		 * entries the result is 800.
		 */
		@Override
		public int getIndexEntryCount() throws IOException {
			if (indexEntryCount == null) {
				int total = 0;
				entryCounts = new ArrayList<>(indexers.size());
				for (SampleIndexer idx : indexers) {
					int cnt = idx.getIndexEntryCount();
					entryCounts.add(cnt);
					total += cnt;
					if (cnt < 0 || total < 0 || total >= MAX_INDEX_ENTRIES)
						throw new IOException("Index is too big; max supported index entries is " + MAX_INDEX_ENTRIES);
				}
				indexEntryCount = total;
			}
			return indexEntryCount;
		}

		@Override
		public IndexEntry getNextIndexEntry() throws IOException {
			// Skips parts that report no entries. With part counts 2, 0 and 3, the first two calls
			// read part 0, then the loop passes over part 1 and the next three calls read part 2.
			while (remaining == 0) {
				i++;
				remaining = entryCounts.get(i);
			}
			IndexEntry e = indexers.get(i).getNextIndexEntry();
			remaining--;
			return e;
		}

		@Override
		public long getTimebase() {
			// Fragment indexers are created with the timebase of the indexer they are appended to,
			// so the first part's timebase holds for all.
			return indexers.get(0).getTimebase();
		}
	}

	/**
	 * A null existing indexer yields the additional one alone; a combined one is extended in place
	 * and returned; any other is wrapped together with the additional one.
	 */
	SampleIndexer append(SampleIndexer existing, SampleIndexer additional) {
		if (existing == null) {
			return additional;
		} else if (existing instanceof CombinedSampleIndexer) {
			return ((CombinedSampleIndexer)existing).append(additional);
		} else {
			return new CombinedSampleIndexer(existing, additional);
		}
	}

	/**
	 * Walks the sample table boxes in lockstep: time-to-sample for decode time, composition
	 * offsets, sample-to-chunk plus chunk offsets for file position, sample sizes, sync samples
	 * and the dependency box for disposable samples. With combineSamplesTimeOffset above 0 it can
	 * merge runs of samples into one entry.
	 */
	private static class MoovSampleIndexer implements SampleIndexer {

		long firstSamplePts;
		long ticksPerSec;
		/**
		 * The time-to-sample delta that samples must have to be merged; 0 means one entry per
		 * sample.
		 */
		int combineSamplesTimeOffset;
		/**
		 * Upper bound, in track ticks, on the time span of one merged entry.
		 */
		long maxIndexEntryTicks;

		SampleSizeBox sampleSizeBox;
		long sampleCount;
		long sampleIndex;

		List<TimeToSampleBox.Entry> sampleTimeEntries;
		int sampleTimeEntryIndex;
		long timeBetweenSamples;
		long sampleTimeEntryRemainingSamples;
		long sampleTimeTicks;

		List<CompositionTimeToSample.Entry> cttsEntries;
		int cttsIndex;
		int cttsOffset;
		int cttsEntryRemainingSamples;

		MySampleDependencyTypeBox sdts;

		long[] chunkOffsets;
		int chunkIndex;
		long samplePosition;
		List<SampleToChunkBox.Entry> sampleToChunkEntries;
		SampleToChunkBox.Entry sampleToChunkEntry;
		SampleToChunkBox.Entry nextSampleToChunkEntry;
		int sampleToChunkEntryIndex;
		long samplesLeftInThisChunk;

		long[] syncSampleNumbers;
		int syncSampleNumberIndex;

		/**
		 * Sizes, chunk offsets, sample-to-chunk and time-to-sample tables are required and their
		 * absence throws IOException; sync, composition and dependency tables are optional.
		 */
		MoovSampleIndexer(SampleTableBox sampleTableBox, long firstSamplePts, long ticksPerSec, int combineSamplesTimeOffset, int fixedSampleSize, long maxIndexEntryTicks) throws IOException {

			this.firstSamplePts = firstSamplePts;
			this.ticksPerSec = ticksPerSec;
			this.combineSamplesTimeOffset = combineSamplesTimeOffset;
			this.maxIndexEntryTicks = maxIndexEntryTicks;

			sampleSizeBox = sampleTableBox.getSampleSizeBox();
			if (sampleSizeBox == null) {
				throw new IOException("SampleSizeBox not found");
			}
			sampleCount = sampleSizeBox.getSampleCount();

			// The replacement box only carries a constant size; sampleCount was already read from
			// the file's box, so the sample count is kept while every sample is treated as
			// fixedSampleSize bytes.
			if ((fixedSampleSize > 0) && (sampleSizeBox.getSampleSize() != fixedSampleSize)) {
				sampleSizeBox = new SampleSizeBox();
				sampleSizeBox.setSampleSize(fixedSampleSize);
			}

			ChunkOffsetBox chunkOffsetBox = sampleTableBox.getChunkOffsetBox();
			if (chunkOffsetBox == null) {
				throw new IOException("ChunkOffsetBox not found");
			}
			chunkOffsets = chunkOffsetBox.getChunkOffsets();

			SampleToChunkBox sampleToChunkBox = sampleTableBox.getSampleToChunkBox();
			if (sampleToChunkBox == null) {
				throw new IOException("SampleToChunkBox not found");
			}
			sampleToChunkEntries = sampleToChunkBox.getEntries();

			TimeToSampleBox timeToSampleBox = sampleTableBox.getTimeToSampleBox();
			if (timeToSampleBox == null) {
				throw new IOException("TimeToSampleBox not found");
			}
			sampleTimeEntries = timeToSampleBox.getEntries();

			SyncSampleBox syncSampleBox = sampleTableBox.getSyncSampleBox();
			if (syncSampleBox != null) {
				syncSampleNumbers = syncSampleBox.getSampleNumber();
			}

			CompositionTimeToSample ctts = sampleTableBox.getCompositionTimeToSample();
			if (ctts != null) {
				this.combineSamplesTimeOffset = 0; // samples with composition offsets are indexed one by one
				cttsEntries = ctts.getEntries();
			}

			// Only the first dependency-type box among the children is used.
			for (Box box : sampleTableBox.getBoxes()) {
				if (box instanceof MySampleDependencyTypeBox) {
					sdts = (MySampleDependencyTypeBox) box;
					break;
				}
			}

			// Puts every cursor on the first sample so the indexer can be used straight away.
			reset();
		}

		@Override
		public long getTimebase() {
			return ticksPerSec;
		}

		/**
		 * chunkIndex is 1-based to match the firstChunk numbers of sample-to-chunk entries, and
		 * sampleToChunkEntryIndex points at the entry after the current one. The time and
		 * composition table indexes are post-incremented, so each names the next unread entry.
		 * Decode time restarts at firstSamplePts.
		 */
		public void reset() {
			sampleIndex = 0;
			chunkIndex = 1;
			samplePosition = chunkOffsets.length > 0 ? chunkOffsets[0] : 0;
			sampleToChunkEntry = sampleToChunkEntries.size() > 0 ? sampleToChunkEntries.get(0) : null;
			nextSampleToChunkEntry = sampleToChunkEntries.size() > 1 ? sampleToChunkEntries.get(1) : null;
			sampleToChunkEntryIndex = 1;
			samplesLeftInThisChunk = sampleToChunkEntry == null ? 0 : sampleToChunkEntry.getSamplesPerChunk();
			syncSampleNumberIndex = 0;

			sampleTimeEntryIndex = 0;
			if (sampleTimeEntries.size() > 0) {
				TimeToSampleBox.Entry sampleTimeEntry = sampleTimeEntries.get(sampleTimeEntryIndex++);
				timeBetweenSamples = sampleTimeEntry.getDelta();
				sampleTimeEntryRemainingSamples = sampleTimeEntry.getCount();
			}
			sampleTimeTicks = firstSamplePts;
			cttsIndex = 0;
			if (cttsEntries != null  && cttsEntries.size() > 0) {
				CompositionTimeToSample.Entry cttsEntry = cttsEntries.get(cttsIndex++);
				cttsOffset = cttsEntry.getOffset();
				cttsEntryRemainingSamples = cttsEntry.getCount();
			}
		}

		@Override
		public int getIndexEntryCount() throws IOException {
			// Without merging there is one entry per sample. With merging the count is only known
			// by a dry run that advances exactly as getNextIndexEntry would, then resets so
			// entries are produced from the first sample.
			if (combineSamplesTimeOffset == 0) {
				if (sampleCount >= MAX_INDEX_ENTRIES)
					throw new IOException("Index is too big " + sampleCount + "; max supported index entries is " + MAX_INDEX_ENTRIES);
				return (int) sampleCount;
			}

			reset();
			int count = 0;
			while (hasMore()) {
				count++;
				advance(getNextIndexEntryNumSamples());
				if (count >= MAX_INDEX_ENTRIES)
					throw new IOException("Index is too big; max supported index entries is " + MAX_INDEX_ENTRIES);
			}
			reset();
			return count;
		}

		private boolean hasMore() {
			return sampleIndex < sampleCount;
		}

		/**
		 * Each step can only lower the count. Example: 48000 ticks per second, combine offset 1,
		 * time delta 1, constant size 4, 1024 samples left in the chunk and a cap of 2400 ticks
		 * give 1024 samples; with 4800 left in the chunk, 4800 ticks exceed the cap and the result
		 * becomes 2400 / 1 = 2400.
		 */
		private long getNextIndexEntryNumSamples() throws IOException {
			long numSamples = combineSamplesTimeOffset > 0 ? sampleCount - sampleIndex : 1;
			if (numSamples > 1) {
				numSamples = getNumSamplesWithConstantTimeOffset(numSamples);
				if (numSamples > 1) {
					numSamples = getNumSamplesWithSameSize(numSamples);
					if (numSamples > 1) {
						numSamples = getNumSamplesInThisChunk(numSamples);
						if (numSamples > 1 && (numSamples * this.timeBetweenSamples) > maxIndexEntryTicks) {
							numSamples = (this.timeBetweenSamples <= 0) ? 1 : (Math.max(1L, maxIndexEntryTicks / this.timeBetweenSamples));
						}
					}
				}
			}
			return numSamples;
		}

		@Override
		public IndexEntry getNextIndexEntry() throws IOException {

			long numSamples = getNextIndexEntryNumSamples();
			// No sync table means every sample is a sync point. The table holds 1-based sample
			// numbers, hence sampleIndex + 1; only the first sample of a merged entry is checked.
			boolean syncPoint = (syncSampleNumbers == null) || ((syncSampleNumberIndex < syncSampleNumbers.length) && (syncSampleNumbers[syncSampleNumberIndex] == sampleIndex + 1));

			IndexEntry ie = new IndexEntry();
			try {
				// Decode ticks plus composition offset over ticks per second; for example 180000 +
				// 3000 at 90000 ticks per second gives about 2.033 seconds.
				ie.displayTime = (double)(sampleTimeTicks + cttsOffset) / (double)ticksPerSec;
				ie.syncPoint = syncPoint;
				ie.disposable = sdts != null && sdts.isDisposable((int)sampleIndex);
				ie.offset = samplePosition;
				// Multiplying the first sample's size by the count is exact because merging only
				// happens when all samples share one size; a length beyond int range becomes an
				// IOException.
				ie.length = NumberUtil.safeToInt(sampleSizeBox.getSampleSizeAtIndex((int)sampleIndex) * numSamples);
			} catch (ArithmeticOverflowException e) {
				throw new IOException("Sample length is too big", e);
			}

			// Values are captured before advancing, so the entry describes its first sample.
			advance(numSamples);

			return ie;
		}

		/**
		 * Moves the time, composition, position and sync cursors forward by numSamples. Reaching
		 * or passing the last sample only sets sampleIndex to sampleCount, since hasMore then ends
		 * the walk and the other cursors are no longer read.
		 */
		private void advance(long numSamples) throws IOException {

			if (sampleIndex + numSamples >= sampleCount) {
				sampleIndex = sampleCount;
				return;
			}

			{
				// Example: time entries (2 samples, delta 10) and (3 samples, delta 20); advancing
				// 3 from the start adds 2 × 10, loads the second entry, then adds 1 × 20, for 40
				// ticks in all.
				long timeSamplesLeft = numSamples;
				while (timeSamplesLeft > 0) {
					long skip = Math.min(sampleTimeEntryRemainingSamples, timeSamplesLeft);
					if (skip <= 0)
						throw new IOException("Sample time decode logic error");
					sampleTimeEntryRemainingSamples -= skip;
					sampleTimeTicks += skip * timeBetweenSamples;
					if (sampleTimeEntryRemainingSamples == 0) {
						// When the time table runs out, the remaining count stays 0, so a later
						// advance over more samples throws the decode error.
						if (sampleTimeEntryIndex >= sampleTimeEntries.size()) {
							break;
						}
						TimeToSampleBox.Entry sampleTimeEntry = sampleTimeEntries.get(sampleTimeEntryIndex++);
						timeBetweenSamples = sampleTimeEntry.getDelta();
						sampleTimeEntryRemainingSamples = sampleTimeEntry.getCount();
					}
					timeSamplesLeft -= skip;
				}
			}

			// The walk is skipped once the last composition entry has been loaded, so that entry's
			// offset applies to every later sample; if the table runs out inside one advance, the
			// offset drops to 0.
			if (cttsEntries != null && cttsIndex < cttsEntries.size()) {
				long cttsSamplesLeft = numSamples;
				while (cttsSamplesLeft > 0) {
					long cttsSkip = Math.min(cttsEntryRemainingSamples, cttsSamplesLeft);
					if (cttsSkip <= 0)
						throw new IOException("Ctts decode logic error");
					cttsEntryRemainingSamples -= cttsSkip;
					if (cttsEntryRemainingSamples == 0) {
						if (cttsIndex >= cttsEntries.size()) {
							cttsOffset = 0;
							break;
						}
						CompositionTimeToSample.Entry cttsEntry = cttsEntries.get(cttsIndex++);
						cttsOffset = cttsEntry.getOffset();
						cttsEntryRemainingSamples = cttsEntry.getCount();
					}
					cttsSamplesLeft -= cttsSkip;
				}
			}

			{
				// With per-sample sizes each step covers one sample so its own size is added; with
				// a constant size a step covers the rest of the chunk. Example: sample-to-chunk
				// entries (first chunk 1, 3 per chunk) and (first chunk 3, 2 per chunk) put 3
				// samples in chunks 1 and 2 and 2 in each later chunk.
				long samplesLeft = numSamples;
				while (samplesLeft > 0) {
					long chunkSkip = Math.min(samplesLeftInThisChunk, getNumSamplesWithSameSize(samplesLeft));
					if (chunkSkip <= 0)
						throw new IOException("Sample offset decode logic error");
					samplesLeftInThisChunk -= chunkSkip;
					if (samplesLeftInThisChunk == 0) {
						chunkIndex++;
						if (nextSampleToChunkEntry != null && nextSampleToChunkEntry.getFirstChunk() == chunkIndex) {
							sampleToChunkEntry = nextSampleToChunkEntry;
							sampleToChunkEntryIndex++;
							nextSampleToChunkEntry = sampleToChunkEntryIndex < sampleToChunkEntries.size() ? sampleToChunkEntries.get(sampleToChunkEntryIndex) : null;
						}
						if (sampleToChunkEntry == null)
							throw new IOException("No sample to chunk entries");
						samplesLeftInThisChunk = sampleToChunkEntry.getSamplesPerChunk();
						// Chunk numbers are 1-based while the offset array is 0-based.
						if ((chunkIndex - 1) >= chunkOffsets.length)
							throw new IOException("Too few chunk offsets");
						samplePosition = chunkOffsets[chunkIndex - 1];
					} else {
						// Samples inside a chunk are contiguous, so the next sample follows the
						// bytes just passed.
						samplePosition += sampleSizeBox.getSampleSizeAtIndex((int) sampleIndex) * chunkSkip;
					}
					samplesLeft -= chunkSkip;
					sampleIndex += chunkSkip;
				}
			}

			// Skips every sync number up to the last consumed sample, so the next check compares
			// with the first sample of the next entry, whose number is sampleIndex + 1.
			if (syncSampleNumbers != null) {
				while (syncSampleNumberIndex < syncSampleNumbers.length && syncSampleNumbers[syncSampleNumberIndex] <= sampleIndex) {
					syncSampleNumberIndex++;
				}
			}
		}

		/**
		 * Merging is allowed only while the current time delta equals the combine offset; the
		 * result is still bounded by max.
		 */
		private long getNumSamplesWithConstantTimeOffset(long max) {
			if (timeBetweenSamples == combineSamplesTimeOffset) {
				return Math.min(1 + sampleTimeEntryRemainingSamples, max);
			} else {
				return 1;
			}
		}

		/**
		 * A nonzero size in the size box means all samples share that size; 0 means per-sample
		 * sizes, so samples are taken one at a time.
		 */
		private long getNumSamplesWithSameSize(long max) {
			long constantSize = sampleSizeBox.getSampleSize();
			if (constantSize > 0) {
				return max;
			} else {
				return 1;
			}
		}

		/**
		 * Zero samples left here means no sample-to-chunk entry was available.
		 */
		private long getNumSamplesInThisChunk(long max) throws IOException {
			if (samplesLeftInThisChunk == 0) {
				throw new IOException("No sample to chunk entries");
			}
			return Math.min(max, samplesLeftInThisChunk);
		}
	}

	/**
	 * Indexes the samples of one fragment track run. offset starts at the moof start plus the
	 * run's data offset and grows by each sample's length, as samples of a run are contiguous; pts
	 * starts at the fragment's base decode time.
	 */
	private class MoofSampleIndexer implements SampleIndexer {

		long offset;
		TrackExtendsBox trex;
		TrackFragmentHeaderBox tfhd;
		TrackRunBox trun;
		List<TrackRunBox.Entry> entries;
		int i;
		long pts;
		long timebase;

		public MoofSampleIndexer(long moofOffset, TrackExtendsBox trex, TrackFragmentHeaderBox tfhd, TrackFragmentBaseMediaDecodeTimeBox tfdt, TrackRunBox trun, long timebase) {
			this.offset = moofOffset + trun.getDataOffset();
			this.trex = trex;
			this.tfhd = tfhd;
			this.pts = tfdt.getBaseMediaDecodeTime();
			this.trun = trun;
			this.timebase = timebase;
			this.entries = trun.getEntries();
		}

		@Override
		public int getIndexEntryCount() throws IOException {
			if (entries.size() >= MAX_INDEX_ENTRIES)
				throw new IOException("Index is too big " + entries.size() + "; max supported index entries is " + MAX_INDEX_ENTRIES);
			return entries.size();
		}

		@Override
		public IndexEntry getNextIndexEntry() throws IOException {
			// Flag precedence: per-sample flags, then first-sample flags for entry 0, then the
			// fragment header default, then the track-extends default.
			TrackRunBox.Entry e = entries.get(i);
			SampleFlags flags;
			if (trun.isSampleFlagsPresent()) {
				flags = e.getSampleFlags();
			} else if (i == 0 && trun.isFirstSampleFlagsPresent()) {
				flags = trun.getFirstSampleFlags();
			} else if (tfhd.hasDefaultSampleFlags()) {
				flags = tfhd.getDefaultSampleFlags();
			} else {
				flags = trex.getDefaultSampleFlags();
			}
			long cttsOffset = trun.isSampleCompositionTimeOffsetPresent() ? e.getSampleCompositionTimeOffset() : 0;

			IndexEntry result = new IndexEntry();
			result.displayTime = (double) (pts + cttsOffset) / (double) timebase;
			// A sample that is not a difference sample is treated as a sync point.
			result.syncPoint = !flags.isSampleIsDifferenceSample();
			result.offset = offset;
			try {
				// Size and, below, duration fall back only to the fragment header defaults, not to
				// the track-extends defaults used for flags.
				result.length = NumberUtil.safeToInt(trun.isSampleSizePresent() ? e.getSampleSize() : tfhd.getDefaultSampleSize());
			} catch (ArithmeticOverflowException ex) {
				throw new IOException("Sample length is too big", ex);
			}
			if (result.length < 0) {
				throw new IOException("Invalid sample length " + result.length);
			}

			pts += trun.isSampleDurationPresent() ? e.getSampleDuration() : tfhd.getDefaultSampleDuration();
			offset += result.length;
			i++;
			return result;
		}

		@Override
		public long getTimebase() {
			return timebase;
		}
	}
	

	/**
	 * Runs as a chain of read callbacks. readOffset is the file position of the next unparsed box
	 * header, foundMovAtom switches the search from moov to moof, and indexers collected along the
	 * way are drained by finishedSuccessfulLoad.
	 */
	private class IndexLoader implements MultiReadReceiver {

		/**
		 * Large enough to hold several box headers per read while scanning.
		 */
		private static final int SMALL_READ_SIZE = 256;
		/**
		 * Caps a merged audio entry at ticksPerSec / 20 ticks, a twentieth of a second.
		 */
		private static final int MIN_AUDIO_FRAME_PER_SECOND = 20;

		boolean foundMovAtom;
		long readOffset;
		int loadBoxLength;
		/**
		 * Counts callbacks that returned data; compared with searchDepth.maxReads.
		 */
		int readCount;
		
		long movieTimebase;
		double duration;
		Double bitrate;

		Metrics metrics;

		/**
		 * Filled from the moov; videoIndex and the audio indexers, keyed by track id, grow as
		 * fragments arrive.
		 */
		Mp4TrackMetadataInfo meta = new Mp4TrackMetadataInfo();
		SampleIndexer videoIndex;
		HashMap<Long, SampleIndexer> audioIndexes = new HashMap<>();
		
		public IndexLoader(Metrics metrics) {
			this.metrics = metrics;
		}

		/**
		 * With a known moov, the read covers the whole box, so parseBox finds the body already in
		 * the buffer and parses it without another request.
		 */
		public void loadIndex() {
			foundMovAtom = false;
			if (moovSize > 0) {
				readOffset = moovOffset;
				loadBoxLength = moovSize;
				stream.multiRead(new long[]{ readOffset }, new int[]{ loadBoxLength }, 1, 0, this, true, metrics);
			} else {
				readOffset = 0;
				stream.multiRead(new long[]{ readOffset }, new int[] { SMALL_READ_SIZE }, 1, 0, this, true, metrics);
			}
		}

		@Override
		public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
			if (error != null) {
				Mp4FileVideoSource.this.loadedIndex(null, "Error reading MOV atom: " + error, metrics);
				return;
			}
			
			readCount++;
			boolean firstBox = true;
			parseMore: for (boolean parseMore = true; parseMore;) {
				ParseBoxResult parseResult = parseBox(data);
				switch (parseResult) {
					case NEXT_BOX:
						firstBox = false;
						parseMore = data.remaining() >= 8; // check there is enough for at least the length and four-cc of the next atom before parsing again
						break;
					case LOAD_BOX:
						// readOffset still points at the header of the box to load, so the new
						// buffer starts with that box and the next callback parses it as the first
						// box.
						stream.multiRead(new long[]{readOffset}, new int[]{loadBoxLength}, 1, 0, this, true, metrics);
						return;
					// After the moov is found, a read too short for a header, such as at end of
					// file, ends the scan and builds the index. Before that, a full read that
					// already yielded at least one box continues reading at readOffset; anything
					// else fails.
					case TOO_SHORT:
						if (foundMovAtom) {
							try {
								finishedSuccessfulLoad();
							} catch (Throwable e) {
								LOG.error(e, "Failed to load index: %s", e.getMessage());
								Mp4FileVideoSource.this.loadedIndex(null, "Error: " + e.getMessage(), metrics);
							}
							return;
						}
						if (!isShort && !firstBox) {
							break parseMore;
						} else {
							Mp4FileVideoSource.this.loadedIndex(null, "too few byte read (read " + data.remaining() + " at offset " + readOffset + ")", metrics);
							return;
						}
					// loadedIndex was already called by the failing step.
					case ERROR:
						return;
					case FINISHED:
						return;
				}
			}

			// The limit counts every read, including whole-box loads. Reaching it with a moov in
			// hand still yields an index built from the fragments seen so far.
			if (readCount >= searchDepth.maxReads) {
				if (foundMovAtom) {
					try {
						finishedSuccessfulLoad();
					} catch (Throwable e) {
						LOG.error(e, "Failed to load index: %s", e.getMessage());
						Mp4FileVideoSource.this.loadedIndex(null, "Error: " + e.getMessage(), metrics);
					}
				} else {
					Mp4FileVideoSource.this.loadedIndex(null, "moov atom not found after " + searchDepth.maxReads + " reads", metrics);
				}
				return;
			}

			// readOffset now points past every box header parsed from this buffer.
			stream.multiRead(new long[] {readOffset}, new int[] {SMALL_READ_SIZE}, 1, 0, this, true, metrics);
		}

		/**
		 * Reads a 32-bit size, a four-character type and, when the size is 1, a 64-bit size. Only
		 * the wanted box type is loaded; other boxes are skipped by advancing readOffset by their
		 * size, even beyond the buffer. Example: a read at 0 holding a 32-byte ftyp then a
		 * 1,000,000-byte mdat header moves readOffset to 32, then 1,000,032, and the next read
		 * starts there.
		 */
		private ParseBoxResult parseBox(ByteBuffer data) {
			if (data.remaining() < 8) {
				return ParseBoxResult.TOO_SHORT;
			}

			long size = IsoTypeReader.readUInt32(data);
			// Sizes 2 to 7 cannot hold the header itself; 0, meaning the box runs to the end of
			// the file, is rejected below.
			if (size < 8 && size > 1) {
				Mp4FileVideoSource.this.loadedIndex(null, "invalid box size at offset " + readOffset + " (box size = " + size + ")", metrics);
				return ParseBoxResult.ERROR;
			}
			String type = IsoTypeReader.read4cc(data);
			long contentSize;
			if (size == 1) {
				if (data.remaining() < 8) {
					return ParseBoxResult.TOO_SHORT;
				}
				size = IsoTypeReader.readUInt64(data);
				contentSize = size - 16;
			} else {
				if (size == 0) {
					Mp4FileVideoSource.this.loadedIndex(null, "0 length " + type + " box unsupported (at offset " + readOffset + ")", metrics);
					return ParseBoxResult.ERROR;
				}
				contentSize = size - 8;
			}

			if (shouldLoadBox(type)) {
				try {
					// Bounding the size first makes the int cast below exact.
					if (size < 0 || size > MAX_MOV_ATOM_SIZE) {
						throw new ArithmeticOverflowException("Box is " + size + ", maximum supported size is " + MAX_MOV_ATOM_SIZE);
					}
					loadBoxLength = (int) size;
					// Records the moov location for createFormatMediaInfo.
					if (type.equals("moov")) {
						moovOffset = readOffset;
						moovSize = loadBoxLength;
					}
					// readOffset is not advanced, so the caller's whole-box read starts at this
					// header.
					if (contentSize > data.remaining()) {
						return ParseBoxResult.LOAD_BOX;
					}

					// A duplicate leaves data's position alone; the window is moved back over the
					// 8- or 16-byte header so the in-memory parser sees the complete box.
					ByteBuffer boxData = data.duplicate();
					boxData.limit(boxData.position() + (int)contentSize);
					boxData.position(boxData.position() - (int)(size-contentSize));
					ParseBoxResult result = parseLoadedBox(boxData);
					// FINISHED or ERROR ends the callback without moving readOffset.
					if (result != ParseBoxResult.NEXT_BOX) {
						return result;
					}
				} catch (ArithmeticOverflowException e) {
					Mp4FileVideoSource.this.loadedIndex(null, "moov box is too big: " + e.getMessage(), metrics);
					return ParseBoxResult.ERROR;
				}
			}

			readOffset += size;
			if (data.remaining() >= contentSize) {
				// When the body extends past the buffer, the position goes to the limit so the
				// parse loop stops and the next read starts at the following box.
				data.position(data.position() + (int)contentSize);
			} else {
				data.position(data.limit());
			}

			return ParseBoxResult.NEXT_BOX;
		}

		/**
		 * Before the moov only a moov is loaded and afterwards only moof boxes, so a moof that
		 * precedes the moov is skipped.
		 */
		private boolean shouldLoadBox(String type) {
			return (!foundMovAtom) ? ("moov".equals(type)) : ("moof".equals(type));
		}

		private ParseBoxResult parseLoadedBox(ByteBuffer data) {
			// Only the first parsed box is examined; any exception is logged and reported through
			// loadedIndex, turning into ERROR.
			try (IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(data.slice()), Mp4BoxParser.get())) {
				for (Box box : isoFile.getBoxes()) {
					if (box instanceof MovieBox) {
						return parseMovieAtom((MovieBox) box);
					}
					if (box instanceof MovieFragmentBox) {
						return parseMovieFragment((MovieFragmentBox) box);
					}
					throw new IOException("No movie box found");
				}
				throw new IOException("No box found");
			} catch (Throwable e) {
				LOG.error(e, "Failed to load index: %s", e.getMessage());
				Mp4FileVideoSource.this.loadedIndex(null, "Error: " + e.getMessage(), metrics);
				return ParseBoxResult.ERROR;
			}
		}

		/**
		 * Marks the moov as found, then builds track metadata, duration and the initial indexers.
		 * A file whose video and audio tracks have no track-extends box is not fragmented, so the
		 * index is built at once; otherwise scanning continues for moof boxes.
		 */
		private ParseBoxResult parseMovieAtom(MovieBox movieBox) throws IOException {
			LOG.trace("parseMovieAtom");
			foundMovAtom = true;

			meta.processMovieBox(movieBox);
			
			if (meta.pssHeaderQBox != null && pssHeaderUserBoxProcessor != null) {
				pssHeaderUserBoxProcessor.accept(meta.pssHeaderQBox, stream.getHashKey());
			}

			MovieHeaderBox movieHeaderBox = movieBox.getMovieHeaderBox();
			if (movieHeaderBox != null && movieHeaderBox.getTimescale() > 0) {
				movieTimebase = movieHeaderBox.getTimescale();
				// The division is done in floating point, so fractional seconds are kept.
				// For example, 90500 / 1000 gives 90.5.
				duration = (double) movieHeaderBox.getDuration() / movieTimebase;
			}
			// A track longer than the movie header duration extends the duration.
			if (meta.maxTrackDuration > duration) {
				duration = meta.maxTrackDuration;
			}

			if (meta.videoMeta != null) {
				// Video samples are never merged: combine offset, fixed size and time cap are all
				// 0.
				videoIndex = new MoovSampleIndexer(meta.videoSampleTableBox, getFirstSamplePts(meta.videoEditBox, meta.videoTicksPerSec, true), meta.videoTicksPerSec, 0, 0, 0);
				bitrate = meta.videoMeta.bps;
			}

			boolean hasAudioTrex = false;
			for (Mp4TrackMetadataInfo.AudioTrackInfo audioTrackInfo : meta.audioTracks) {
				audioIndexes.put(audioTrackInfo.id, createInitialAudioIndexer(audioTrackInfo));
				if (audioTrackInfo.extendsBox != null) {
					hasAudioTrex = true;
				}
			}

			if (meta.videoExtendsBox == null && !hasAudioTrex) {
				finishedSuccessfulLoad();
				return ParseBoxResult.FINISHED;
			}

			return ParseBoxResult.NEXT_BOX;
		}

		/**
		 * Drains every indexer into its index; each indexer can be drained only once, so this runs
		 * at most once per successful load.
		 */
		private void finishedSuccessfulLoad() throws IOException {
			VideoFileIndexes indexes = new VideoFileIndexes(
					createVideoIndex(),
					createAudioIndexes(),
					createSubtitleIndexes(),
					meta.timeZone,
					meta.timecodeTrack,
					createAudioTrackDescriptors(meta.audioTracks));
			Mp4FileVideoSource.this.loadedIndex(indexes, null, metrics);
		}

		/**
		 * Within each track fragment, the header and base decode time must appear before a track
		 * run for that run to be indexed. readOffset is still the moof's start here, as parseBox
		 * advances it only afterwards, which is the base for the run's data offset.
		 */
		private ParseBoxResult parseMovieFragment(MovieFragmentBox moof) {
			for (TrackFragmentBox traf : moof.getBoxes(TrackFragmentBox.class)) {
				TrackFragmentHeaderBox tfhd = null;
				TrackFragmentBaseMediaDecodeTimeBox tfdt = null;
				for (Box b : traf.getBoxes()) {
					if (b instanceof TrackFragmentHeaderBox) {
						tfhd = (TrackFragmentHeaderBox) b;
						continue;
					}
					if (b instanceof TrackFragmentBaseMediaDecodeTimeBox) {
						tfdt = (TrackFragmentBaseMediaDecodeTimeBox) b;
						continue;
					}
					if (b instanceof TrackRunBox && tfhd != null && tfdt != null) {
						TrackRunBox trun=(TrackRunBox)b;
						if (
							meta.videoExtendsBox != null
							&&
							tfhd.getTrackId() == meta.videoExtendsBox.getTrackId()
						) {
							videoIndex = append(videoIndex, new MoofSampleIndexer(readOffset, meta.videoExtendsBox, tfhd, tfdt, trun, videoIndex.getTimebase()));
							continue;
						}
						TrackExtendsBox trex = null;
						for (Mp4TrackMetadataInfo.AudioTrackInfo audioTrackInfo : meta.audioTracks) {
							if (audioTrackInfo.id == tfhd.getTrackId()) {
								trex = audioTrackInfo.extendsBox;
								break;
							}
						}
						// Runs for other tracks, or audio tracks without a track-extends box, are
						// ignored.
						if (trex != null) {
							SampleIndexer index = audioIndexes.get(tfhd.getTrackId());
							index = append(index, new MoofSampleIndexer(readOffset, trex, tfhd, tfdt, trun, index.getTimebase()));
							audioIndexes.put(tfhd.getTrackId(), index);
						}
					}
				}
			}
			return ParseBoxResult.NEXT_BOX;
		}

		/**
		 * If the first edit maps media time t, video decode time starts at -t and audio at 0. If
		 * it is an empty edit, its duration in movie ticks is converted to track ticks minus the
		 * next mapped media time: 500 at 1000 per second with 48000 track ticks and media time
		 * 1024 gives 24000 - 1024 = 22976. Without edits or a movie timescale the start is 0.
		 */
		public long getFirstSamplePts(EditListBox editListBox, long tickPerSec, boolean video) {
			if (editListBox != null && !editListBox.getEntries().isEmpty() && movieTimebase != 0) {
				EditListBox.Entry entry = editListBox.getEntries().get(0);
				if (entry.getMediaTime() >= 0) {
					return video ? -entry.getMediaTime() : 0;
				}

				long nextEntryOffset = 0;
				if (editListBox.getEntries().size() > 1) {
					for (int i = 1; i < editListBox.getEntries().size(); i++) {
						EditListBox.Entry nextEntry = editListBox.getEntries().get(i);
						if (nextEntry.getMediaTime() >= 0) {
							nextEntryOffset = nextEntry.getMediaTime();
							break;
						}
					}
				}
				long segmentDuration = entry.getSegmentDuration();
				return (segmentDuration * tickPerSec / movieTimebase) - nextEntryOffset;
			}

			return 0;
		}

		/**
		 * A file without video still gets an empty video index built from the metadata.
		 */
		public VideoFileVideoIndex createVideoIndex() throws IOException {
			if (meta.videoMeta == null || videoIndex == null) {
				LOG.trace("No video track found");
				return new PrecomputedVideoFileIndex.Video(meta.videoMeta);
			} else {
				LOG.trace("Creating video index");
				PrecomputedVideoFileIndex.Video index = new PrecomputedVideoFileIndex.Video(meta.videoMeta);
				populateIndex(index, videoIndex, "video");
				return index;
			}
		}

		public List<VideoFileAudioIndex> createAudioIndexes() throws IOException {
			ArrayList<VideoFileAudioIndex> indices = new ArrayList<>();
			for (Mp4TrackMetadataInfo.AudioTrackInfo track : meta.audioTracks) {
				indices.add(createAudioIndex(track));
			}
			return indices;
		}

		/**
		 * The local meta shadows the loader's meta field and holds this track's audio metadata.
		 */
		public VideoFileAudioIndex createAudioIndex(Mp4TrackMetadataInfo.AudioTrackInfo audioTrackInfo) throws IOException {
			AudioStreamMetadata meta = audioTrackInfo.metadata;
			if (meta == null) {
				LOG.info("No audio track found");
				return new PrecomputedVideoFileIndex.Audio(null);
			} else {
				LOG.trace("Creating audio index");
				SampleIndexer audioIndex = audioIndexes.get(audioTrackInfo.id);
				PrecomputedVideoFileIndex.Audio index = new PrecomputedVideoFileIndex.Audio(meta);
				populateIndex(index, audioIndex, "audio");
				return index;
			}
		}

		/**
		 * Samples are merged only when the codec allows it and ticks per second is an exact
		 * multiple of the sample rate; the combine offset is ticks per audio sample. 96000 ticks
		 * at 48000 Hz gives 2; 44100 ticks at 48000 Hz gives 44100 / 48000 = 0, the check fails
		 * and merging is off.
		 */
		private SampleIndexer createInitialAudioIndexer(Mp4TrackMetadataInfo.AudioTrackInfo audioTrackInfo) throws IOException {
			AudioStreamMetadata meta = audioTrackInfo.metadata;
			int combineSamplesTimeOffset =
				meta.codec.canCombineSamplesWhenSendingToLibAvCodec()
				&&
				(((audioTrackInfo.ticksPerSec / meta.sampleRate) * meta.sampleRate) == audioTrackInfo.ticksPerSec)
				?
				(int)(audioTrackInfo.ticksPerSec / meta.sampleRate)
				:
				0;
			int fixedSampleSize = (combineSamplesTimeOffset > 0) ? meta.codec.getFixedBytesPerSample(meta.channels) : 0;

			return new MoovSampleIndexer(
				audioTrackInfo.sampleTableBox,
				getFirstSamplePts(audioTrackInfo.editBox, audioTrackInfo.ticksPerSec, false),
				audioTrackInfo.ticksPerSec,
				combineSamplesTimeOffset,
				fixedSampleSize,
				audioTrackInfo.ticksPerSec / MIN_AUDIO_FRAME_PER_SECOND);
		}

		/**
		 * Returns null rather than an empty map when no subtitle index is built; a later track
		 * with the same purpose replaces an earlier one.
		 */
		private Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> createSubtitleIndexes() throws IOException {

			Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> result = null;
			for (Mp4TrackMetadataInfo.SubtitleInfo si : meta.subtitles) {
				VideoFileSubtitleIndex i = createSubtitleIndex(si);
				if (i != null) {
					if (result == null) {
						result = new HashMap<>();
					}
					result.put(si.purpose, i);
				}
			}
			return result;
		}

		private VideoFileSubtitleIndex createSubtitleIndex(Mp4TrackMetadataInfo.SubtitleInfo info) throws IOException {
			LOG.trace("Creating %s index", info.purpose);
			PrecomputedVideoFileIndex.Subtitle index = new PrecomputedVideoFileIndex.Subtitle(info.metadata);
			MoovSampleIndexer indexer = new MoovSampleIndexer(info.sampleTableBox, getFirstSamplePts(info.editBox, info.ticksPerSec, false), info.ticksPerSec, 0, 0, 0);
			populateIndex(index, indexer, "burnin");
			return index;
		}

		/**
		 * Takes the count first, as the indexer contract requires, then exactly that many entries
		 * into parallel arrays. reorderedFrames becomes true the first time a display time falls
		 * below the latest seen, such as 0.00, 0.08, 0.04; only then are the arrays rearranged,
		 * and only for index types that accept decode-to-display offsets.
		 */
		private void populateIndex(PrecomputedVideoFileIndex vfi, SampleIndexer indexer, String type) throws IOException {
			int size = indexer.getIndexEntryCount();
			double[] timestamps = new double[size];
			long[] qboxPositionAndSizes = new long[size];
			byte[] flags = new byte[size];
			boolean reorderedFrames = false;
			double lastDisplayTime = -1.0;
			for (int i = 0; i < size; i++) {
				IndexEntry entry = indexer.getNextIndexEntry();

				timestamps[i] = entry.displayTime;
				flags[i] = (byte)(((entry.syncPoint) ? 11 : 0) | ((entry.disposable) ? 0x10 : 0));
				qboxPositionAndSizes[i] = PrecomputedVideoFileIndex.encodePositionAndSize(entry.offset, entry.length);

				if (!reorderedFrames && entry.displayTime < lastDisplayTime) {
					reorderedFrames = true;
				} else {
					lastDisplayTime = entry.displayTime;
				}
			}


			byte[] decodeToDisplayOffsets = null;
			if (reorderedFrames && vfi.acceptsDecodeToDisplayOffsets()) {
				decodeToDisplayOffsets = PrecomputedVideoFileIndex.fixArraysForComplexGop(timestamps, flags, size);
			}
			vfi.populate(duration, size, timestamps, qboxPositionAndSizes, flags, decodeToDisplayOffsets);
			LOG.trace("Created %s index: %s", type, vfi);
		}
	}

	/**
	 * Produces one descriptor per track in list order, labelled with the track's stream label; a
	 * null list gives null.
	 */
	private List<AudioTrackDescriptor> createAudioTrackDescriptors(ArrayList<Mp4TrackMetadataInfo.AudioTrackInfo> audioTracks) {
		if (audioTracks == null) {
			return null;
		}
		ArrayList<AudioTrackDescriptor> descriptors = new ArrayList<>();
		for (int i = 0; i < audioTracks.size(); i++) {
			descriptors.add(new AudioTrackDescriptor(i, audioTracks.get(i).metadata.streamLabel));
		}
		return descriptors;
	}

	/**
	 * Logs a box tree for debugging, recursing into containers. At most 31 boxes are logged per
	 * level before "[...]", and tables list their first 20 entries. An error in one box is logged
	 * and the dump moves on; such a box is not counted towards the limit.
	 */
	public static void dumpContainer(Container container, String indent) {
		int count = 0;
		for (Box box : container.getBoxes()) {
			try {
				LOG.info("%s%s %08x %08x %s", indent, box.getType(), box.getOffset(), box.getSize(), box.getClass().getName());
				try {
					LOG.info("%s  %s", indent, box.toString());
				} catch (Throwable t) {
					LOG.info("%s  %s (#toString->err)", indent, box.getClass());
				}
				if (box instanceof Container) {
					dumpContainer((Container) box, indent + "  ");
				}
				if (box instanceof VisualSampleEntry) {
					VisualSampleEntry vse = (VisualSampleEntry) box;
					LOG.info("%s  size=%sx%s frameCount=%s", indent, vse.getWidth(), vse.getHeight(), vse.getFrameCount());
				}
				if (box instanceof AbstractDescriptorBox) {
					AbstractDescriptorBox asd = (AbstractDescriptorBox) box;
					BaseDescriptor descriptor = asd.getDescriptor();
					LOG.info("%s  descriptor=%s", indent, descriptor);
				}
				if (box instanceof UserBox) {
					UserBox ub = (UserBox) box;
					dumpBytes(indent + "  UT", ub.getUserType());
					dumpBytes(indent + "  UD", ub.getData());
				}
				if (box instanceof UnknownBox) {
					UnknownBox unknownBox = (UnknownBox) box;
					dumpBytes(indent + "  UT", unknownBox.getUserType());
					dumpBytes(indent + "  UD", unknownBox.getData());
				}
				if (box instanceof CompositionTimeToSample) {
					CompositionTimeToSample ctts = (CompositionTimeToSample) box;
					List<CompositionTimeToSample.Entry> entries = ctts.getEntries();
					for (int i = 0; i < Math.min(20, entries.size()); i++) {
						LOG.info("%s    %s %s", indent, entries.get(i).getOffset(), entries.get(i).getCount());
					}
				}
				if (box instanceof StaticChunkOffsetBox) {
					StaticChunkOffsetBox stco = (StaticChunkOffsetBox) box;
					long[] entries = stco.getChunkOffsets();
					for (int i = 0; i < Math.min(20, entries.length); i++) {
						LOG.info("%s    %08x", indent, entries[i]);
					}
				}
				if (box instanceof ItemLocationBox) {
					ItemLocationBox iloc = (ItemLocationBox) box;
					List<ItemLocationBox.Item> entries = iloc.getItems();
					for (int i = 0; i < Math.min(20, entries.size()); i++) {
						ItemLocationBox.Item item = entries.get(i);
						LOG.info("%s    %s", indent, item);
					}
				}
				if (box instanceof SampleToChunkBox) {
					SampleToChunkBox stsc = (SampleToChunkBox) box;
					for (int i = 0; i < Math.min(20, stsc.getEntries().size()); i++) {
						SampleToChunkBox.Entry entry = stsc.getEntries().get(i);
						LOG.info("%s    %s %s %s", indent, entry.getFirstChunk(), entry.getSampleDescriptionIndex(), entry.getSamplesPerChunk());
					}
				}
				if (box instanceof SampleSizeBox) {
					SampleSizeBox stsz = (SampleSizeBox) box;
					if (stsz.getSampleSizes() != null) {
						for (int i = 0; i < Math.min(20, stsz.getSampleSizes().length); i++) {
							LOG.info("%s    %s", indent, stsz.getSampleSizes()[i]);
						}
					}
				}
				if (box instanceof PixelAspectRationAtom) {
					PixelAspectRationAtom pasp = (PixelAspectRationAtom) box;
					LOG.info("%s  %sx%s", indent, pasp.gethSpacing(), pasp.getvSpacing());
				}
				if (box instanceof TimeToSampleBox) {
					TimeToSampleBox timeToSample = (TimeToSampleBox) box;
					List<TimeToSampleBox.Entry> entries = timeToSample.getEntries();
					int totalEntries = 0;
					for (int i = 0; i < Math.min(100, entries.size()); i++) {
						if (i < 20) {
							LOG.info("%s    %s %s", indent, entries.get(i).getCount(), entries.get(i).getDelta());
						}
						// The total covers at most the first 100 time-to-sample entries.
						totalEntries += entries.get(i).getCount();
					}
					LOG.info("%s  Total count=%s", indent, totalEntries);
				}
				if (box instanceof MyAvccBox) {
					MyAvccBox avcBox = (MyAvccBox) box;
					byte[] extraData = avcBox.getBytes();
					dumpBytes(indent + "e ", extraData);
				}
				if (box instanceof HevcConfigurationBox) {
					HevcConfigurationBox hevcBox = (HevcConfigurationBox) box;
					HevcDecoderConfigurationRecord r = hevcBox.getHevcDecoderConfigurationRecord();
					byte[] extraData = new byte[r.getSize()];
					r.write(ByteBuffer.wrap(extraData));
					dumpBytes(indent + "e ", extraData);
				}
				if (box instanceof TrackExtendsBox) {
					TrackExtendsBox trex = (TrackExtendsBox) box;
					LOG.info("%s  trackId=%s defaultSdi=%s defaultDuration=%s defaultSize=%s defaultFlags=%s",
							indent,
							trex.getTrackId(),
							trex.getDefaultSampleDescriptionIndex(),
							trex.getDefaultSampleDuration(),
							trex.getDefaultSampleSize(),
							trex.getDefaultSampleFlagsStr());
				}
				if (box instanceof TrackRunBox) {
					TrackRunBox trun = (TrackRunBox) box;
					List<TrackRunBox.Entry> entries = trun.getEntries();
					for (int i = 0; i < Math.min(100, entries.size()); i++) {
						if (i < 20) {
							LOG.info("%s    %s", indent, entries.get(i));
						}
					}
				}
				if (++count > 30) {
					LOG.info("%s[...]", indent);
					break;
				}
			} catch (Throwable t) {
				LOG.info("Error decoding box %s: %s", box.getType(), t.toString());
			}
		}
	}

	/**
	 * Copies from a duplicate so the caller's buffer position is left unchanged.
	 */
	public static void dumpBytes(String indent, ByteBuffer data) {
		data = data.duplicate();
		byte[] bdata = new byte[data.remaining()];
		data.get(bdata);
		dumpBytes(indent, bdata);
	}

	/**
	 * Prints 20 bytes per line as hex followed by the same bytes as text, with bytes outside 32 to
	 * 127 shown as spaces. A short last line is padded so the text column stays aligned.
	 */
	public static void dumpBytes(String indent, byte[] data) {
		if (data == null) {
			return;
		}
		final int charsPerLine = 20;
		for (int i = 0; i < data.length; i+=charsPerLine) {
			byte[] lineData = Arrays.copyOfRange(data, i, Math.min(i+charsPerLine, data.length));
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < charsPerLine; j++) {
				if (j < lineData.length) {
					sb.append(String.format("%02x ", lineData[j] & 0xff));
				} else {
					sb.append("   ");
				}
			}
			for (int j = 0; j < charsPerLine; j++) {
				if (j < lineData.length) {
					char c = (char)(lineData[j] & 0xff);
					if (c >= ' ' && c <= 127) {
						sb.append(c);
					} else {
						sb.append(' ');
					}
				} else {
					sb.append(' ');
				}
			}
			LOG.info("%s %s", indent, sb.toString());
		}
	}

	/**
	 * Takes the file path as the first argument and prints parse errors instead of throwing.
	 */
	public static void main(String[] args) {
		File f = new File(args[0]);
		try (IsoFile isoFile = new IsoFile(new FileDataSourceImpl(f), Mp4BoxParser.get())) {
			LOG.info("Dumping MP4 " + args[0]);
			dumpContainer(isoFile, "  ");
			checkMp4Audio(isoFile, f);
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * How one audio chunk's data compares with an MPEG audio frame header.
	 */
	enum FrameType {
		VALID,
		INVALID,
		WRONG_LEN,
	}

	/**
	 * For each audio track, reads 4 bytes at each chunk offset, parses them as an MPEG audio frame
	 * header and compares the frame size with the stored size of the sample at the same index.
	 * Runs of chunks with the same outcome are printed as counts; expectedLen is the frame size
	 * last seen in a mismatch.
	 */
	public static void checkMp4Audio(IsoFile isoFile, File f) throws IOException {
		try (
			RandomAccessFile raf = new RandomAccessFile(f, "r");
		) {
			MovieBox moov = isoFile.getMovieBox();
			for (TrackBox trak: moov.getBoxes(TrackBox.class)) {
				MediaBox mdia = trak.getMediaBox();
				MediaInformationBox minf = mdia.getMediaInformationBox();
				SampleTableBox stbl = minf.getSampleTableBox();
				SampleDescriptionBox stsd = stbl.getSampleDescriptionBox();
				if (!(stsd.getSampleEntry() instanceof AudioSampleEntry))
					continue;
						
				System.out.println("Checking audio track");
				
				ChunkOffsetBox co = stbl.getChunkOffsetBox();
				SampleSizeBox stsz = stbl.getSampleSizeBox();
				
				FrameType lastValid = FrameType.VALID;
				int expectedLen = 0;
				int count = 0;
				for (int i=0; i<co.getChunkOffsets().length; i++) {
					long offset = co.getChunkOffsets()[i];
					long size = stsz.getSampleSizeAtIndex(i);
					
					raf.seek(offset);
					
					byte[] hdr = new byte[4];
					raf.readFully(hdr);
					ByteBuffer bb = ByteBuffer.wrap(hdr);
					
					FrameType ft;
					MpegAudioFrameInfo finf = new MpegAudioFrameInfo();
					if (finf.parse(bb.getInt())) {
						if (finf.frameSize == size) {
							ft = FrameType.VALID;
						} else {
							ft = FrameType.WRONG_LEN;
							expectedLen = finf.frameSize;
						}
					} else {
						ft = FrameType.INVALID;
					}
					
					if (ft != lastValid) {
						if (count > 0) {
							System.out.println(count + " " + lastValid + " " + expectedLen + " MPEG audio frames");
							count = 0;
						}
						lastValid = ft;
					}
					
					count++;
				}
				
				if (count > 0) {
					System.out.println(count + " " + lastValid + " MPEG audio frames");
				}
			}
		}
	}

	/**
	 * Set from the constructor's media info or when parseBox meets a moov; a size of 0 means the
	 * location is unknown.
	 */
	private long moovOffset;
	private int moovSize;

	@Override
	protected VideoFormatMediaInfo createFormatMediaInfo() {
		// Returns media info only once a moov location is known, so the next load can read the
		// moov directly.
		if (moovSize > 0) {
			VideoFormatMediaInfo mi = new VideoFormatMediaInfo();
			mi.moovOffset = moovOffset;
			mi.moovSize = moovSize;
			return mi;
		} else {
			return null;
		}
	}
	
	/**
	 * Static, so the processor applies to every instance and to any load that parses a moov after
	 * it is set.
	 */
	public static void setPssHeaderUserBoxProcessor(BiConsumer<byte[], String> pssHeaderUserBoxProcessor) {
		Mp4FileVideoSource.pssHeaderUserBoxProcessor = pssHeaderUserBoxProcessor;
	}
}
