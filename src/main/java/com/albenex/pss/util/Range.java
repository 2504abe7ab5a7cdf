package com.albenex.pss.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A range of values from a start to a stop. Gson reads and writes it by its two fields.
 */
public class Range<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T start;
    private T stop;

    /** For deserialisation. */
    protected Range() {
    }

    public Range(T start, T stop) {
        this.start = start;
        this.stop = stop;
    }

    public T getStart() {
        return start;
    }

    public T getStop() {
        return stop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Range<?> other)) {
            return false;
        }
        return Objects.equals(start, other.start) && Objects.equals(stop, other.stop);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, stop);
    }

    @Override
    public String toString() {
        return "[" + start + " - " + stop + "]";
    }
}
