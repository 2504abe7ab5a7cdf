package com.albenex.pss.manager.export;

/**
 * A task that makes one segment of an export's video (a title page, a transcoded clip part ...)
 * in the export's target format; the segments are then joined or copied to the output.
 */
public abstract class VideoSegmentProducerTask extends ExportTask {

    /** the segment made; intermediate, as the joined or copied output is what the export keeps */
    protected final ExportTempFile segment;
    protected final TargetVideoFormat format;
    private final double durationSeconds;

    /**
     * @param description - what the segment is (also the progress step name)
     * @param durationSeconds - the segment's length
     * @param format - the target format
     * @param timeFactor - seconds of work expected per second of segment (for the time estimate)
     * @param sizeFactor - size of the segment against a video of the same length (for the space estimate)
     */
    protected VideoSegmentProducerTask(ExportTaskHelper helper, String description, double durationSeconds,
            TargetVideoFormat format, double timeFactor, double sizeFactor) {
        super(helper);
        this.format = format;
        this.durationSeconds = durationSeconds;
        long size = (long) (format.estimateSize(durationSeconds) * Math.max(sizeFactor, 0.0));
        this.segment = new ExportTempFile(this, false, description, size, true);
        addProgressStep(description, (int) Math.max(1, Math.round(durationSeconds * 10)),
                Math.round(durationSeconds * 1000 * timeFactor));
    }

    public ExportTempFile getOutput() {
        return segment;
    }

    public TargetVideoFormat getFormat() {
        return format;
    }

    /** the segment's length in seconds */
    public double getDuration() {
        return durationSeconds;
    }
}
