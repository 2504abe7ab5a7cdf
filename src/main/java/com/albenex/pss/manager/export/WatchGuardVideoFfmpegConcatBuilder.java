/*
 * Reads a stream's DASH manifest into a timed list of segment files, keeps those that overlap the
 * window asked for, and joins the initialisation segment and the kept segments byte for byte into
 * one temp MP4. processManifest must run first: it sets initFile, dir, segments and the start
 * offset, which the other public methods only read. Segments may come from a template with a
 * timeline, a template with a fixed duration, or an explicit SegmentList; any other layout is
 * rejected. Reads and writes happen while a locked store directory of the video file is held.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetAudioStream;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes an ffmpeg concat input of a multi-file (event) recording, stored as a directory of DASH
 * segments described by a manifest per video stream: the segments of the video stream (or of the
 * audio) that cover the part of the recording asked for are joined behind their initialisation
 * segment into one local fragmented MP4, which the concat list names.
 */
public class WatchGuardVideoFfmpegConcatBuilder
{
	/** One media segment of the manifest: its file and its start and length in seconds. */
	private record Segment(String file, double start, double duration) {}

	private final Collection<String> inputs;
	private final ExportTask task;
	private final ExportVideoFileSpec spec;
	private final boolean video;
	private String initFile;
	private String dir;
	private final List<Segment> segments = new ArrayList<>();
	/**
	 * Start in seconds of the first segment picked, clamped at 0; stays 0 when no segment is
	 * picked.
	 */
	private double segmentTimeBeforeClipStarts;

	/**
	 * @param inputs - the ffmpeg command's input paths; the files made are added
	 * @param video - true for the video stream, false for the audio
	 */
	public WatchGuardVideoFfmpegConcatBuilder(Collection<String> inputs, ExportTask task, ExportVideoFileSpec spec, boolean video)
	{
		this.inputs = inputs;
		this.task = task;
		this.spec = spec;
		this.video = video;
	}

	/**
	 * Reads the manifest and picks the segments overlapping [start, start + duration) seconds.
	 */
	public void processManifest(double start, double duration) throws IOException
	{
		VideoFile videoFile = spec.videoFile;
		AssetInfo assetInfo = videoFile.getParsedAssetInfo();
		AssetVideoStream stream = assetInfo == null ? null : assetInfo.getVideoStream(spec.videoStreamIndex);
		// The audio pass also reads the manifest named by this video stream entry, so a missing
		// stream makes both passes fail.
		if (stream == null)
		{
			throw new IOException("No video stream " + spec.videoStreamIndex + " in asset info of " + videoFile.getName());
		}
		Document doc;
		try (LockedFileStoreDir root = task.getHelper().getLogic().fileStorageLogic().getLockedStoreDir(videoFile, false);
				InputStream in = root.file(stream.manifest).read())
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			// Refusing DOCTYPE declarations stops the parser from resolving entities declared in
			// the manifest.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(in);
		}
		catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e)
		{
			throw new IOException("Cannot read manifest of " + videoFile.getName() + ": " + e.getMessage(), e);
		}
		int slash = stream.manifest.lastIndexOf('/');
		// The trailing slash is kept so segment names can be appended directly; a manifest in the
		// root gives an empty prefix.
		String streamDir = slash < 0 ? "" : stream.manifest.substring(0, slash + 1);
		// Audio lies beside the manifest or in the recording's root directory.
		dir = video || assetInfo.audioInStreamDir ? streamDir : "";

		Element set = findAdaptationSet(doc, assetInfo);
		if (set == null)
		{
			// With no matching adaptation set nothing is picked, so the concat file joins only an
			// init segment if one was set earlier, and the start offset stays 0.
			return;
		}
		Element rep = child(set, "Representation");
		String repId = rep == null ? "" : rep.getAttribute("id");
		// A template or list on the first Representation takes precedence over one on the
		// adaptation set.
		Element template = rep != null && child(rep, "SegmentTemplate") != null ? child(rep, "SegmentTemplate") : child(set, "SegmentTemplate");
		List<Segment> all = new ArrayList<>();
		if (template != null)
		{
			double timescale = attr(template, "timescale", 1);
			long number = (long) attr(template, "startNumber", 1);
			initFile = fill(template.getAttribute("initialization"), repId, number, 0);
			String media = template.getAttribute("media");
			Element timeline = child(template, "SegmentTimeline");
			if (timeline != null)
			{
				long t = 0;
				for (Node n = timeline.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n instanceof Element s && "S".equals(s.getNodeName()))
					{
						if (s.hasAttribute("t"))
						{
							// An explicit t resets the running time; an entry without one follows
							// on from the previous entry.
							t = Long.parseLong(s.getAttribute("t"));
						}
						long d = Long.parseLong(s.getAttribute("d"));
						int repeat = s.hasAttribute("r") ? Integer.parseInt(s.getAttribute("r")) : 0;
						// An entry with r = 2 gives three segments. For example, t=0 and d=2000 at
						// timescale 1000 give starts at 0, 2 and 4 s, each 2 s long.
						for (int i = 0; i <= repeat; i++)
						{
							all.add(new Segment(fill(media, repId, number++, t), t / timescale, d / timescale));
							t += d;
						}
					}
				}
			}
			else
			{
				// Without a timeline, equal segments are made to cover the file's duration.
				// Duration 4000 at timescale 1000 on a 10 s file gives starts at 0, 4 and 8 s,
				// each 4 s long. A zero duration gives none.
				double d = attr(template, "duration", 0) / timescale;
				double total = videoFile.getDurationInSeconds();
				for (double t = 0; d > 0 && t < total; t += d)
				{
					all.add(new Segment(fill(media, repId, number, Math.round(t * timescale)), t, d));
					number++;
				}
			}
		}
		else
		{
			Element list = rep != null && child(rep, "SegmentList") != null ? child(rep, "SegmentList") : child(set, "SegmentList");
			if (list == null)
			{
				throw new IOException("Unsupported manifest in " + videoFile.getName());
			}
			double timescale = attr(list, "timescale", 1);
			double d = attr(list, "duration", 0) / timescale;
			Element init = child(list, "Initialization");
			// Without an Initialization element, no init segment is copied ahead of the media.
			initFile = init == null ? null : init.getAttribute("sourceURL");
			double t = 0;
			for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element s && "SegmentURL".equals(s.getNodeName()))
				{
					all.add(new Segment(s.getAttribute("media"), t, d));
					t += d;
				}
			}
		}

		double end = start + duration;
		for (Segment s : all)
		{
			// The window is half-open: with 4 s segments, start 5 and duration 3, only the 4 to 8
			// s segment is kept, because the one starting at 8 only touches the end.
			if (s.start + s.duration > start && s.start < end)
			{
				segments.add(s);
			}
		}
		segmentTimeBeforeClipStarts = segments.isEmpty() ? 0 : Math.max(0, segments.get(0).start);
	}

	private Element findAdaptationSet(Document doc, AssetInfo assetInfo)
	{
		String audioLabel = null;
		// Only an audio stream index above 0 and within the asset's list selects by label; index 0
		// takes the first audio set.
		if (!video && spec.audioStreamIndex > 0 && assetInfo.audioStreams != null && spec.audioStreamIndex < assetInfo.audioStreams.size())
		{
			AssetAudioStream a = assetInfo.audioStreams.get(spec.audioStreamIndex);
			audioLabel = a.label;
		}
		Element first = null;
		var sets = doc.getElementsByTagName("AdaptationSet");
		for (int i = 0; i < sets.getLength(); i++)
		{
			Element set = (Element) sets.item(i);
			Element rep = child(set, "Representation");
			// The media type may sit on the set's contentType or mimeType or on its first
			// Representation, so all three are searched as one string.
			String type = set.getAttribute("contentType") + " " + set.getAttribute("mimeType") + " " + (rep == null ? "" : rep.getAttribute("mimeType"));
			if (type.contains(video ? "video" : "audio"))
			{
				Element label = child(set, "Label");
				// A set matches when its Label text or its id equals the wanted label; otherwise
				// the first set of the right type is returned as a fallback.
				if (audioLabel == null || (label != null && audioLabel.equals(label.getTextContent().trim())) || audioLabel.equals(set.getAttribute("id")))
				{
					return set;
				}
				if (first == null)
				{
					first = set;
				}
			}
		}
		return first;
	}

	/**
	 * Looks only at direct children and returns the first with the name, or null.
	 */
	private static Element child(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element e && name.equals(e.getNodeName()))
			{
				return e;
			}
		}
		return null;
	}

	private static double attr(Element e, String name, double dflt)
	{
		return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : dflt;
	}

	/** Fills in a segment template's $RepresentationID$, $Number$ (with width) and $Time$. */
	private static String fill(String pattern, String repId, long number, long time)
	{
		if (pattern == null || pattern.isEmpty())
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length())
		{
			// Each pass copies text up to the next $...$ pair and substitutes it:
			// "seg-$Number%05d$.m4s" with number 7 gives "seg-00007.m4s". $$ gives one dollar,
			// unknown names are copied with their delimiters, and a lone $ is copied as is.
			int a = pattern.indexOf('$', i);
			int b = a < 0 ? -1 : pattern.indexOf('$', a + 1);
			if (a < 0 || b < 0)
			{
				sb.append(pattern, i, pattern.length());
				break;
			}
			sb.append(pattern, i, a);
			String id = pattern.substring(a + 1, b);
			String fmt = null;
			int pct = id.indexOf('%');
			if (pct >= 0)
			{
				fmt = id.substring(pct);
				id = id.substring(0, pct);
			}
			switch (id)
			{
				case "" -> sb.append('$');
				case "RepresentationID" -> sb.append(repId);
				case "Number" -> sb.append(fmt == null ? Long.toString(number) : String.format(fmt, number));
				case "Time" -> sb.append(fmt == null ? Long.toString(time) : String.format(fmt, time));
				default -> sb.append(pattern, a, b + 1);
			}
			i = b + 1;
		}
		return sb.toString();
	}

	/** How many segments cover the part asked for. */
	public int getConcatFileCount()
	{
		return segments.size();
	}

	/** Seconds of the stream that lie before the first segment picked: the joined input starts there. */
	public double getSegmentTimeBeforeClipStarts()
	{
		return segmentTimeBeforeClipStarts;
	}

	/**
	 * Joins the initialisation segment and the segments picked into a local file and writes the
	 * concat list naming it.
	 * @return the concat list
	 */
	public File generateInputFile() throws IOException
	{
		File joined = task.getExportTempFile(video ? "wgvideo" : "wgaudio", ".mp4");
		try (LockedFileStoreDir root = task.getHelper().getLogic().fileStorageLogic().getLockedStoreDir(spec.videoFile, false);
				OutputStream out = new FileOutputStream(joined))
		{
			if (initFile != null)
			{
				copy(root, initFile, out);
			}
			for (Segment s : segments)
			{
				copy(root, s.file, out);
			}
		}
		// The joined MP4 is added to the caller's list of ffmpeg input paths, as well as being
		// named in the list returned.
		inputs.add(joined.getPath());
		File list = task.getExportTempFile(video ? "wgvideo" : "wgaudio", ".txt");
		try (PrintWriter w = new PrintWriter(list, StandardCharsets.UTF_8))
		{
			w.println("ffconcat version 1.0");
			// Each single quote is written as '\'' so that the quoted path in the ffconcat line
			// stays well formed.
			w.println("file '" + joined.getAbsolutePath().replace("'", "'\\''") + "'");
			// The declared duration is the sum of the picked segments. Two 4 s segments give
			// "duration 8.000", which can be longer than the window asked for because only whole
			// segments are used.
			double total = 0;
			for (Segment s : segments)
			{
				total += s.duration;
			}
			w.println(String.format(java.util.Locale.ROOT, "duration %.3f", total));
		}
		return list;
	}

	private void copy(LockedFileStoreDir root, String name, OutputStream out) throws IOException
	{
		// A name starting with / is read from the recording's root; any other name is read from
		// the directory chosen in processManifest.
		String path = name.startsWith("/") ? name.substring(1) : dir + name;
		try (InputStream in = root.file(path).read())
		{
			in.transferTo(out);
		}
	}
}
