package com.albenex.pss.manager.export;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tasks of one export. {@link #prepare()} adds the producers of the temp files the tasks read
 * and puts every task after the tasks it depends on; {@link #run()} then runs them in that order
 * and deletes the intermediate temp files once all have run.
 */
public class ExportTaskCollection {

    private static final Log LOG = Log.makeLog();

    private final List<ExportTask> added = new ArrayList<>();
    private List<ExportTask> ordered;

    public void addTask(ExportTask task) {
        if (task != null && !added.contains(task)) {
            added.add(task);
            ordered = null;
        }
    }

    /**
     * Orders the tasks: each after its dependencies, which are added when missing.
     * @throws IllegalStateException when tasks depend on each other in a cycle
     */
    public void prepare() {
        List<ExportTask> result = new ArrayList<>();
        Set<ExportTask> done = new HashSet<>();
        Set<ExportTask> visiting = new HashSet<>();
        for (ExportTask task : new ArrayList<>(added)) {
            visit(task, result, done, visiting);
        }
        ordered = result;
    }

    private void visit(ExportTask task, List<ExportTask> result, Set<ExportTask> done, Set<ExportTask> visiting) {
        if (done.contains(task)) {
            return;
        }
        if (!visiting.add(task)) {
            throw new IllegalStateException("Export tasks depend on each other: " + task);
        }
        for (ExportTask dep : task.getDependencies()) {
            visit(dep, result, done, visiting);
        }
        visiting.remove(task);
        done.add(task);
        result.add(task);
    }

    /** The tasks in running order (after {@link #prepare()}), else as added. */
    public List<ExportTask> getTasks() {
        return Collections.unmodifiableList(ordered != null ? ordered : added);
    }

    public boolean isEmpty() {
        return added.isEmpty();
    }

    /** Total estimated size of the temp files the tasks make. */
    public long estimateTempSpace() {
        long total = 0;
        for (ExportTask task : getTasks()) {
            for (ExportTempFile f : task.getOutputFiles()) {
                total += Math.max(0, f.getEstimatedSize());
            }
        }
        return total;
    }

    /** Total estimated running time. */
    public long estimateMillis() {
        return getTasks().stream().mapToLong(ExportTask::getEstimatedMillis).sum();
    }

    /**
     * Runs the tasks in order; the intermediate temp files are deleted at the end, whatever the
     * outcome.
     */
    public void run() throws Throwable {
        if (ordered == null) {
            prepare();
        }
        try {
            for (ExportTask task : ordered) {
                if (!task.isCompleted()) {
                    LOG.trace("Running export task %s", task);
                    task.run();
                }
            }
        } finally {
            for (ExportTask task : ordered) {
                for (ExportTempFile f : task.getOutputFiles()) {
                    if (f.isIntermediate()) {
                        f.delete();
                    }
                }
            }
        }
    }
}
