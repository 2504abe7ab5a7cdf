package com.albenex.pss.manager.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One step of an export (make a title page, transcode a clip, copy a file to the output ...).
 * A task declares the temp files it makes ({@link ExportTempFile}, registered by their
 * constructor) and the progress steps it goes through; {@link #run()} runs {@link #doRun()} and
 * reports progress through the {@link ExportTaskHelper}. Tasks whose inputs are other tasks'
 * outputs are run after them by the {@link ExportTaskCollection}.
 */
public abstract class ExportTask {

    /**
     * A named part of a task's work, measured in units (e.g. tenths of a second of media), with an
     * estimate of how long it takes.
     */
    public static class ProgressStep {
        public final String name;
        public final int units;
        public final long estimateMillis;
        private int done;

        ProgressStep(String name, int units, long estimateMillis) {
            this.name = name;
            this.units = Math.max(1, units);
            this.estimateMillis = estimateMillis;
        }

        public int getDone() {
            return done;
        }

        @Override
        public String toString() {
            return name + " " + done + "/" + units;
        }
    }

    protected final ExportTaskHelper helper;
    private final List<ExportTempFile> outputs = new ArrayList<>();
    private final List<ExportTempFile> inputs = new ArrayList<>();
    private final List<ProgressStep> steps = new ArrayList<>();
    private final List<ExportVideoFileAccessor> accessors = new ArrayList<>();
    private int currentStep;
    private volatile boolean completed;

    protected ExportTask(ExportTaskHelper helper) {
        this.helper = helper;
    }

    public ExportTaskHelper getHelper() {
        return helper;
    }

    /** Does the task's work. */
    protected abstract void doRun() throws Throwable;

    /**
     * Runs the task: its work, then its progress steps are all counted done.
     */
    public void run() throws Throwable {
        helper.checkCancelled();
        currentStep = 0;
        try {
            doRun();
        } finally {
            closeAccessors();
        }
        for (ProgressStep step : steps) {
            step.done = step.units;
        }
        currentStep = steps.size();
        completed = true;
        helper.taskProgress(this);
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getName() {
        return steps.isEmpty() ? getClass().getSimpleName() : steps.get(0).name;
    }

    void addOutput(ExportTempFile file) {
        outputs.add(file);
    }

    /** The temp files this task makes. */
    public List<ExportTempFile> getOutputFiles() {
        return Collections.unmodifiableList(outputs);
    }

    /** Declares a temp file (made by another task) this task reads, so it runs after its producer. */
    protected void addInput(ExportTempFile file) {
        if (file != null && !inputs.contains(file)) {
            inputs.add(file);
        }
    }

    public List<ExportTempFile> getInputFiles() {
        return Collections.unmodifiableList(inputs);
    }

    /** The tasks this one needs to have run first. */
    public List<ExportTask> getDependencies() {
        List<ExportTask> result = new ArrayList<>();
        for (ExportTempFile f : inputs) {
            if (f.getProducer() != null && f.getProducer() != this && !result.contains(f.getProducer())) {
                result.add(f.getProducer());
            }
        }
        return result;
    }

    protected void addProgressStep(String name, int units) {
        addProgressStep(name, units, 0);
    }

    protected void addProgressStep(String name, int units, long estimateMillis) {
        steps.add(new ProgressStep(name, units, estimateMillis));
    }

    public List<ProgressStep> getProgressSteps() {
        return Collections.unmodifiableList(steps);
    }

    /** The step in progress, null when there is none (no steps or all done). */
    public ProgressStep getCurrentProgressStep() {
        return currentStep < steps.size() ? steps.get(currentStep) : null;
    }

    /** The current step is done; the next one starts. */
    protected void advanceProgress() {
        ProgressStep step = getCurrentProgressStep();
        if (step != null) {
            step.done = step.units;
            currentStep++;
        }
        helper.taskProgress(this);
    }

    /** Sets how many units of the current step are done. */
    protected void updateProgress(int progress) {
        ProgressStep step = getCurrentProgressStep();
        if (step != null) {
            step.done = Math.max(0, Math.min(step.units, progress));
            helper.taskProgress(this);
        }
    }

    /** Units done over all steps. */
    public int getUnitsDone() {
        return steps.stream().mapToInt(s -> s.done).sum();
    }

    public int getTotalUnits() {
        return steps.stream().mapToInt(s -> s.units).sum();
    }

    /** Estimated running time over all steps. */
    public long getEstimatedMillis() {
        return steps.stream().mapToLong(s -> s.estimateMillis).sum();
    }

    /**
     * A monitor for an ffmpeg run of the current step whose units are tenths of a second of
     * output.
     */
    public ProgressMonitor makeProgressMonitor() {
        return seconds -> updateProgress((int) Math.round(seconds * 10));
    }

    /** A new empty file in the export's temp directory. */
    public File getExportTempFile(String prefix, String extension) {
        try {
            return helper.createTempFile(prefix, extension);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Cannot make a temp file in " + helper.getTempDir(), e);
        }
    }

    /**
     * Read access to the file of the spec, kept open (one per file) until the task has run.
     */
    public synchronized ExportVideoFileAccessor accessVideo(ExportVideoFileSpec spec) throws IOException {
        for (ExportVideoFileAccessor a : accessors) {
            if (a.getSpec().videoFile == spec.videoFile && a.getSpec().originalFile == spec.originalFile) {
                return a;
            }
        }
        ExportVideoFileAccessor a;
        try {
            a = new ExportVideoFileAccessorProvider(helper).get(spec);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("Export cancelled");
        }
        accessors.add(a);
        return a;
    }

    private synchronized void closeAccessors() {
        for (ExportVideoFileAccessor a : accessors) {
            a.close();
        }
        accessors.clear();
    }

    protected ExportFfmpegCommand mkFfmpegCommand() {
        return new ExportFfmpegCommand(this, helper);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (completed ? " (done)" : "");
    }
}
