/*
 * Builds and runs one ffmpeg command that joins the audio of all videos in a transcript job into a
 * single AAC mp4. The constructor loads the job's videos, sums their durations and sizes, and uses
 * these for the temp output file and the progress estimate. doRun checks that the job still
 * exists, marks it as transcoding, then takes either the manifest path for multi-file video or a
 * concat list of local video files. If any source turns out to have no audio, a one-second silent
 * clip is written instead. Any failure is stored on the job as its error message and rethrown.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.importer.FileProbeCapability;
import com.albenex.pss.importer.FileProbeHandler;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConcatenateAudioForTranscriptionTask extends ExportTask implements InterruptibleTask
{
	/**
	 * The input size in bits divided by this rate gives the estimated seconds of concat work; 1.2
	 * billion still fits in an int.
	 */
	private static final int FFMPEG_CONCAT_RATE = 1200 * 1000 * 1000;

	public static final String OUTPUT_FILENAME = "transcript_audio.mp4";


	private static final Log LOG = Log.makeLog();

	// used to detect interrupt and abort as quickly as possible
	private volatile boolean interrupted = false;

	protected ExportTempFile combinedAudioMp4;


	private final TranscriptJob transcriptJob;
	private final Integer audioSourceIndex;
	private final List<VideoFile> videoFiles;
	/**
	 * These counts decide which inputs applyCommandArgs emits, and doRun zeroes both when audio is
	 * missing.
	 */
	private int videoConcatCount;
	private int audioConcatCount;
	private double durationInSeconds;

	private final TargetVideoFormat format;

	public ConcatenateAudioForTranscriptionTask(ExportTaskHelper taskCoordinator, TranscriptJob transcriptJob)
	{
		super(taskCoordinator);

		// register with the task coordinator
		taskCoordinator.registerInterruptibleTask(this);

		this.transcriptJob = transcriptJob;
		audioSourceIndex = transcriptJob.getAudioStreamIndex();

		videoFiles = taskCoordinator.getLogic().transcriptionsLogic().videosForTranscriptionJob(transcriptJob);
		// This total is also passed as the duration of every ExportVideoFileSpec built below.
		durationInSeconds = videoFiles.stream().mapToDouble(VideoFile::getDurationInSeconds).sum();

		this.format = TargetVideoFormat.forAac();

		long inputSize = videoFiles.stream().mapToLong(FileSpaceObject::safeGetSize).sum();

		this.combinedAudioMp4 = new ExportTempFile(this, false,
			"intermediate video",
			inputSize, true);

		// Example: 150,000,000 bytes is 1.2e9 bits, which gives 1 second, so the estimate is 150 +
		// 1000 = 1150 ms.
		long encodingTimeEstimateInMillis = (150 /* fixed overhead */) + Math.round(1000 * (double)inputSize * 8 / ConcatenateAudioForTranscriptionTask.FFMPEG_CONCAT_RATE);

		// The step size is the total duration in tenths of a second, truncated, so 90.56 s gives
		// 905.
		addProgressStep("Creating audio file", (int)(durationInSeconds * 10), encodingTimeEstimateInMillis);
	}

	public ExportTempFile getOutput()
	{
		return this.combinedAudioMp4;
	}

	public String outputFileName() { return OUTPUT_FILENAME; }

	@Override
	protected void doRun() throws InterruptedException, IOException
	{
		try
		{
			// This runs before the status update so that a cancelled job never gets marked as
			// transcoding; the Error it throws is caught below like any other failure.
			validateTranscriptJob();

			this.transcriptJob.setStatus(TranscriptJob.TranscriptJobStatus.TRANSCODING);
			this.transcriptJob.setErrorMessage(null);

			getHelper().getLogic().transcriptionsLogic().updateTranscriptionStatus(transcriptJob);

			AtomicBoolean hasNoAudio = new AtomicBoolean(false);

			// A single multi-file video sends the task down the manifest path, which reads only
			// the first video in the list.
			boolean hasMultiFile = videoFiles.stream().anyMatch(VideoFile::isMultiFile);

			HashSet<String> inputs = new HashSet<String>();

			final VideoProcessingResult processVideoResult = hasMultiFile
				? processMultiFileVideo(inputs, hasNoAudio)
				: processStandardVideo(inputs, hasNoAudio);

			File combinedFile = this.combinedAudioMp4.getTargetFile(OUTPUT_FILENAME, ".mp4");

			ExportFfmpegCommand ffmpeg = mkFfmpegCommand();

			// When audio is missing, no collected inputs are added and both counts are zeroed, so
			// applyCommandArgs falls back to generated silence.
			if (!hasNoAudio.get())
			{
				if (!inputs.isEmpty())
				{
					ffmpeg.addInputs(inputs);
				}

				applyCommandArgs(processVideoResult, ffmpeg, combinedFile);
			}
			else
			{
				this.videoConcatCount = 0;
				this.audioConcatCount = 0;

				applyCommandArgs(processVideoResult, ffmpeg, combinedFile);
			}

			// The interrupt flag is checked only here, just before ffmpeg starts.
			checkInterrupted();

			LOG.info("Composing file %s", combinedFile.getPath());

			ffmpeg.run();
		}
		catch (Throwable e)
		{
			// The message is recorded on the job and the original throwable is rethrown unchanged.
			transcriptJob.setErrorMessage(e.getMessage());
			throw e;
		}
	}

	@Override
	protected void updateProgress(int progress)
	{
		super.updateProgress(progress);
	}

	@Override
	public void interrupt()
	{
		this.interrupted = true;
	}

	private void checkInterrupted() throws InterruptedException
	{
		if (interrupted)
		{
			throw new InterruptedException("Composite task for redaction was interrupted");
		}
	}

	private static class VideoProcessingResult
	{
		public File videoIncludesFile;
		public File audioIncludesFile;
	}

	VideoProcessingResult processStandardVideo(HashSet<String> inputs, AtomicBoolean hasNoAudio) throws IOException, InterruptedException
	{
		final VideoProcessingResult result = new VideoProcessingResult();
		final List<VideoFile> inputVideoFiles = new ArrayList<VideoFile>();

		for (VideoFile video : videoFiles)
		{
			// Every video is counted here, even one that the probe later finds has no audio.
			++this.videoConcatCount;
			inputVideoFiles.add(video);
		}

		if (!inputVideoFiles.isEmpty())
		{
			result.videoIncludesFile = createConcatFileList(inputVideoFiles, inputs, hasNoAudio);
		}

		return result;
	}

	VideoProcessingResult processMultiFileVideo(HashSet<String> inputs, AtomicBoolean hasNoAudio) throws IOException
	{
		final VideoProcessingResult result = new VideoProcessingResult();

		final VideoFile video = this.videoFiles.get(0);

		// A null audio stream index falls back to stream 0.
		ExportVideoFileSpec videoSpec = new ExportVideoFileSpec(video, null, 0.0, durationInSeconds, null, 0, (audioSourceIndex!=null ? audioSourceIndex : 0));

		final WatchGuardVideoFfmpegConcatBuilder audioBuilder = new WatchGuardVideoFfmpegConcatBuilder(inputs, this, videoSpec, false);

		audioBuilder.processManifest(videoSpec.startOffset, videoSpec.duration);

		this.audioConcatCount = audioBuilder.getConcatFileCount();

		// Zero concat files from the manifest is treated as having no audio.
		if (this.audioConcatCount > 0)
		{
			result.audioIncludesFile = audioBuilder.generateInputFile();
		}
		else
		{
			hasNoAudio.set(true);
			result.audioIncludesFile = null;
		}

		return result;
	}


	void applyCommandArgs(VideoProcessingResult result, ExportFfmpegCommand ffmpeg, File combinedFile)
	{
		// Both counts are zero when there are no videos or after doRun's no-audio reset; the
		// silence is 48 kHz stereo.
		if (this.videoConcatCount == 0 && this.audioConcatCount == 0)
		{
			// Output a blank, minimal length file instead.
			ffmpeg.add("-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo", "-t", "1");
		}
		else
		{
			if (this.videoConcatCount > 0)
			{
				// A single real media file is passed directly with -i, while a .txt list goes
				// through the concat demuxer, where -safe 0 lets it accept absolute paths.
				if (videoConcatCount == 1 && !StringUtil.endsWithIgnoreCase(result.videoIncludesFile.getPath(), ".txt"))
				{
					ffmpeg.add("-i", result.videoIncludesFile.getPath());
				}
				else
				{
					ffmpeg.add("-safe", "0", "-f", "concat");
					ffmpeg.inputSingleFile(result.videoIncludesFile);
				}
			}

			if (this.audioConcatCount > 0)
			{
				if (audioConcatCount == 1 && !StringUtil.endsWithIgnoreCase(result.audioIncludesFile.getPath(), ".txt"))
				{
					ffmpeg.add("-i", result.audioIncludesFile.getPath());
				}
				else
				{
					ffmpeg.add("-safe", "0", "-f", "concat");
					ffmpeg.inputSingleFile(result.audioIncludesFile);
				}
			}
		}

		ffmpeg.add(this.format.getFfmpegOutputOptions().toArray(String[]::new));

		// Normalise the audio timestamps.
		ffmpeg.add("-filter:a", "asetpts=NB_CONSUMED_SAMPLES/SR/TB");

		ffmpeg.add("-threads", "auto");

		ffmpeg.outputFile(combinedFile);
	}


	File createConcatFileList(List<VideoFile> inputFiles, HashSet<String> inputs, AtomicBoolean hasNoAudio) throws IOException, InterruptedException
	{
		if (inputFiles.isEmpty()) return null;

		// With one file no list is written, and the probed file itself is returned.
		if (inputFiles.size() == 1)
		{
			final VideoFile video = inputFiles.get(0);

			final String path = addVideoFile(inputs, video);

			if (!probedFileHasAudio(path))
			{
				hasNoAudio.set(true);
				return null;
			}

			return new File(path);
		}

		File fileList = getExportTempFile("filelist", ".txt");

		try (PrintWriter writer = new PrintWriter(fileList))
		{
			for (final VideoFile video : inputFiles)
			{
				final String path = addVideoFile(inputs, video);

				// The first input without audio stops the whole list, leaving the partly written
				// file unused.
				if (!probedFileHasAudio(path))
				{
					hasNoAudio.set(true);
					return null;
				}

				// Single quotes in a path are escaped so that the list format stays valid.
				writer.println("file '" + path.replace("'", "'\\''") + "'");
			}
		}

		return fileList;
	}

	boolean probedFileHasAudio(String path) throws IOException, InterruptedException
	{
		MediaFileConversionInfo info = FileProbeHandler.probeFileType(getHelper().getInitSettings().getFfprobeTool(), Path.of(path).getFileName().toString(), path, new FileProbeCapability(), getHelper().getInitSettings().enableHeicLib());

		// Audio counts as present unless the probe reports its disposition as NONE.
		return info.audio != MediaFileConversionInfo.StreamDisposition.NONE;
	}

	String addVideoFile(HashSet<String> inputs, VideoFile video) throws IOException
	{
		ExportVideoFileSpec videoSpec = new ExportVideoFileSpec(video, null, 0.0, durationInSeconds, null, 0, (audioSourceIndex!=null ? audioSourceIndex : 0));

		ExportVideoFileAccessor accessor = accessVideo(videoSpec);

		String path = accessor.getLocalPath();

		// The set keeps each local path only once, even if two videos resolve to the same file.
		inputs.add(path);

		return path;
	}

	void validateTranscriptJob()
	{
		if (!getHelper().getLogic().transcriptionsLogic().transcriptJobExists(transcriptJob.getId()))
		{
			// An Error rather than an Exception is thrown here, and doRun's Throwable catch still
			// records its message.
			throw new Error("Transcription job no longer exists. May have been cancelled.");
		}
	}
}
