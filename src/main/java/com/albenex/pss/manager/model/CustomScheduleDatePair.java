package com.albenex.pss.manager.model;

import java.io.Serializable;

/**
 * The start and end of one period of a custom report schedule, as month and day of month (1-based)
 * so that it repeats every year.
 */
public class CustomScheduleDatePair implements Serializable {
    private static final long serialVersionUID = 1L;

    private int startMonth;
    private int startDay;
    private int endMonth;
    private int endDay;

    public CustomScheduleDatePair() {
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }
}
