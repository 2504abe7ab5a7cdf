package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.VideoFile;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The layout of an incident's composite ("n-up") video: the media clips' source devices side by
 * side in a grid over the target frame, each cell playing its device's footage at the time it was
 * recorded, over the span from the first clip's start to the last clip's end.
 */
public class NupLayoutInfo {

    /** Longest part rendered in one ffmpeg run, in seconds. */
    static final double MAX_PART_SECONDS = 300;
    /** Most footage inputs in one ffmpeg run. */
    static final int MAX_PART_INPUTS = 16;

    /** A piece of a video file played in a cell: from the file offset, for the duration, at the offset into the layout. */
    public record Part(IncidentVideoClip clip, VideoFile video, double fileOffset, double duration, double layoutOffset) {}

    /** A device's place in the frame and what it plays there. */
    public record Cell(Device device, Rectangle area, List<Part> parts) {}

    private final Date start;
    private final double duration;
    private final List<Cell> cells;

    private NupLayoutInfo(Date start, double duration, List<Cell> cells) {
        this.start = start;
        this.duration = duration;
        this.cells = cells;
    }

    /**
     * @param clipFilter - the clips of an incident to show
     * @param deviceOfClip - the device whose cell a clip plays in
     */
    public NupLayoutInfo(Incident incident, TargetVideoFormat format, InitSettings settings,
            Function<Incident, List<IncidentVideoClip>> clipFilter, Function<IncidentVideoClip, Device> deviceOfClip) {
        Map<Device, List<IncidentVideoClip>> byDevice = new LinkedHashMap<>();
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (IncidentVideoClip clip : clipFilter.apply(incident)) {
            if (!clip.getCategory().isMedia() || clip.getStartTimeStamp() == null || clip.getEndTimeStamp() == null) {
                continue;
            }
            byDevice.computeIfAbsent(deviceOfClip.apply(clip), d -> new ArrayList<>()).add(clip);
            first = Math.min(first, clip.getStartTimeStamp().getTime());
            last = Math.max(last, clip.getEndTimeStamp().getTime());
        }
        this.start = byDevice.isEmpty() ? new Date(0) : new Date(first);
        this.duration = byDevice.isEmpty() ? 0 : (last - first) / 1000.0;
        this.cells = new ArrayList<>();
        int n = byDevice.size();
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
        int rows = Math.max(1, (int) Math.ceil(n / (double) cols));
        Dimension res = format.getResolution();
        int cellW = ExportTaskFactory.roundUpToMultiple(res.width / cols - 1, 2) ;
        int cellH = ExportTaskFactory.roundUpToMultiple(res.height / rows - 1, 2);
        int i = 0;
        for (Map.Entry<Device, List<IncidentVideoClip>> e : byDevice.entrySet()) {
            Rectangle area = new Rectangle((i % cols) * (res.width / cols), (i / cols) * (res.height / rows), cellW, cellH);
            List<Part> parts = new ArrayList<>();
            for (IncidentVideoClip clip : e.getValue()) {
                double clipOffset = (clip.getStartTimeStamp().getTime() - first) / 1000.0;
                for (VideoFileClipBuffer.ClipBufferFile f : new VideoFileClipBuffer(clip).getClipFiles()) {
                    if (f.getDuration() > 0) {
                        parts.add(new Part(clip, f.getVideoFile(), f.getStartOffset(), f.getDuration(), clipOffset + f.getOffsetInClip()));
                    }
                }
            }
            cells.add(new Cell(e.getKey(), area, parts));
            i++;
        }
    }

    public Date getStart() {
        return start;
    }

    /** The layout's length in seconds. */
    public double getDuration() {
        return duration;
    }

    public List<Cell> getCells() {
        return cells;
    }

    private int countInputs(double from, double to) {
        int count = 0;
        for (Cell c : cells) {
            for (Part p : c.parts) {
                if (p.layoutOffset < to && p.layoutOffset + p.duration > from) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The part of the layout from one offset to another, with times made relative to its start. */
    private NupLayoutInfo slice(double from, double to) {
        List<Cell> sliced = new ArrayList<>();
        for (Cell c : cells) {
            List<Part> parts = new ArrayList<>();
            for (Part p : c.parts) {
                double s = Math.max(from, p.layoutOffset);
                double e = Math.min(to, p.layoutOffset + p.duration);
                if (e > s) {
                    parts.add(new Part(p.clip, p.video, p.fileOffset + (s - p.layoutOffset), e - s, s - from));
                }
            }
            sliced.add(new Cell(c.device, c.area, parts));
        }
        return new NupLayoutInfo(new Date(start.getTime() + Math.round(from * 1000)), to - from, sliced);
    }

    /**
     * The layout cut into consecutive parts short enough, and with few enough footage inputs, for
     * one ffmpeg run each; the parts joined give the whole layout.
     */
    public List<NupLayoutInfo> splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(TargetVideoFormat format) {
        List<NupLayoutInfo> result = new ArrayList<>();
        double from = 0;
        while (from < duration) {
            double to = Math.min(duration, from + MAX_PART_SECONDS);
            // Halve the part while it has too many inputs, down to a second.
            while (to - from > 1 && countInputs(from, to) > MAX_PART_INPUTS) {
                to = from + (to - from) / 2;
            }
            result.add(slice(from, to));
            from = to;
        }
        return result;
    }
}
