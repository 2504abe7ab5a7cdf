package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing trace of one media request: a named span with child spans, logged at trace level when the
 * root finishes.
 */
public class Metrics {

    private static final Log LOG = Log.makeLog();

    private final String name;
    private final Metrics parent;
    private final long startNanos;
    private final List<Metrics> children = new ArrayList<>();
    private long endNanos;

    public Metrics(String name) {
        this(name, null);
    }

    private Metrics(String name, Metrics parent) {
        this.name = name;
        this.parent = parent;
        this.startNanos = System.nanoTime();
    }

    public synchronized Metrics createChildMetrics(String childName) {
        Metrics child = new Metrics(childName, this);
        children.add(child);
        return child;
    }

    /**
     * Records the end time the first time it is called; later calls do nothing. Finishing the root
     * logs the whole tree.
     */
    public synchronized void finish() {
        if (endNanos != 0) {
            return;
        }
        endNanos = System.nanoTime();
        if (parent == null && LOG.doTrace()) {
            StringBuilder sb = new StringBuilder();
            describe(sb, 0);
            LOG.trace("%s", sb);
        }
    }

    private synchronized long getElapsedMillis() {
        long end = endNanos != 0 ? endNanos : System.nanoTime();
        return (end - startNanos) / 1_000_000L;
    }

    private synchronized void describe(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(name).append(": ").append(getElapsedMillis()).append(" ms").append(endNanos == 0 ? " (unfinished)" : "").append('\n');
        for (Metrics child : children) {
            child.describe(sb, depth + 1);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
