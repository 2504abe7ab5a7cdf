package com.albenex.pss.manager.logic.report;

/**
 * Thrown when a report period cannot be turned into a date range.
 */
public class InvalidReportPeriodException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidReportPeriodException(Object period) {
        super("Invalid report period: " + period);
    }
}
