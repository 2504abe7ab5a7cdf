package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A length of time as a number of units, such as 5 weeks; CUSTOM_SCHEDULE stands for a period given by a
 * custom schedule.
 */
@Embeddable
public class TimePeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The unit of a time period. Stored by ordinal.
     */
    public enum Period {
        MINUTE,
        HOUR,
        DAY,
        WEEK,
        MONTH,
        CUSTOM_SCHEDULE
    }

    private Period period;
    private int quantity;

    protected TimePeriod() {
    }

    public TimePeriod(Period period, int quantity) {
        this.period = period;
        this.quantity = quantity;
    }

    public Period getPeriod() {
        return period;
    }

    protected void setPeriod(Period period) {
        this.period = period;
    }

    public int getQuantity() {
        return quantity;
    }

    protected void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimePeriod that && period == that.period && quantity == that.quantity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(period, quantity);
    }

    @Override
    public String toString() {
        return quantity + " " + period;
    }
}
