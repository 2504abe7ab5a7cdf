package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.Ternary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class that collects status information about the integrity of a trip's data. For example, it keeps
 * measures of any problems that occurred while posting videos (e.g. a gap in the video recording) 
 */
public class QualityReport implements Serializable {
	private static final long serialVersionUID = -5916806806588691004L;
	
	public static class VideoInfo implements Serializable {
		private static final long serialVersionUID = -3911165620193455356L;
		
		public Date startTimestamp;
		public Date endTimestamp;
		
		public VideoInfo(Date startTimestamp, Date endTimestamp) {
			this.startTimestamp = startTimestamp;
			this.endTimestamp = endTimestamp;
		}

		@Override
		public String toString() {
			return "Start: " + (startTimestamp == null ? "unknown": startTimestamp.toString()) + " - End: " + (endTimestamp == null ? "unknown": endTimestamp.toString());
		}
	}

	Ternary passed = Ternary.OTHER;	// OTHER == Don't know yet
	int totalVideos;
	
	int frameSkipChecksPerformed;
	int frameSkipFailures;
	
	int audioChecksPerformed;
	int audioFailures;
	
	private QualityReport() {
		
	}

	public Ternary getPassed() {
		return passed;
	}

	public boolean isEmpty() {
		// Empty means nothing has been assessed yet: no pass result and no videos counted.
		return (passed == Ternary.OTHER && totalVideos == 0);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Videos in latest trip assessed: " + totalVideos + "\n");
		
		sb.append("Video test: ");
		sb.append(StringUtil.pluralise(frameSkipFailures, "passed", "1 failure", "%d failures"));
		
		// Counts left unchecked are reported separately so that they do not look like passes.
		if (frameSkipChecksPerformed < totalVideos) {
			sb.append(" (" + (totalVideos - frameSkipChecksPerformed) + " untested)");
		}
		sb.append("\n");
		
		sb.append("Audio test: ");
		sb.append(StringUtil.pluralise(audioFailures, "passed", "audio quiet in 1 file", "audio quiet in %d files"));
		
		if (audioChecksPerformed < totalVideos) {
			sb.append(" (" + (totalVideos - audioChecksPerformed) + " untested)");
		}
		if (audioFailures > 0) {
			sb.append(" - recorder used in quiet environment?");
		}
		return sb.toString();
	}

	public static boolean videoFailsTest(VideoFile v) {
		// A video with neither a frame-loss nor an audio result counts as not failed, so untested videos
		// never fail here.
		if (v.getHasFrameLoss() == null && v.getHasAcceptableAudio() == null) {
			return false;
		}
		// OTHER or missing values count as passing; only a definite frame loss or definitely unacceptable
		// audio fails.
		return  (v.getHasFrameLoss() == Ternary.TRUE || v.getHasAcceptableAudio() == Ternary.FALSE);
	}

	public static String getVideoAuditText(VideoFile v) {
		List<String> msgs = new ArrayList<>();
		
		if (v.getHasFrameLoss() == Ternary.TRUE) {
			msgs.add("Video test failed");
		}
		if (v.getHasAcceptableAudio() == Ternary.FALSE) {
			msgs.add("Audio test failed - recorder used in quiet environment?");
		}
		// Returns null, not an empty string, when both tests passed or were not run.
		return (msgs.size() > 0 ? StringUtil.listC("; ", "; ", "", msgs) : null);
	}
}
