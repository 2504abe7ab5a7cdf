/*
 * A time range ordered first by start and then by end, so (1.0, 2.0) < (1.0, 3.0) < (2.0, 0.5).
 */
package com.albenex.pss.manager.transcription.model;

import java.util.Objects;

public record StartAndEnd(double start, double end) implements Comparable<StartAndEnd> {

    @Override
    public int compareTo(StartAndEnd other) {
        // Double.compare orders NaN and -0.0 consistently, and equals uses the same comparisons,
        // so compareTo returns 0 exactly when equals is true.
        var start = Double.compare(this.start, other.start);
        return start != 0 ? start : Double.compare(end, other.end);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StartAndEnd other && Double.compare(end, other.end) == 0 && Double.compare(start, other.start) == 0;
    }

    @Override
    public int hashCode() {
        // Boxed Double hashing also distinguishes 0.0 from -0.0, which keeps it in step with
        // equals.
        return Objects.hash(start, end);
    }

}
