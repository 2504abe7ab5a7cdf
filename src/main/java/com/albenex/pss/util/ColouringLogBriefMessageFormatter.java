/*
 * Extends the brief log formatter so each formatted line is passed, with its level code, through a
 * ColouringFormatter that adds the level's prefix and the reset suffix; the public constructor
 * loads colours from the properties file.
 */
package com.albenex.pss.util;

public class ColouringLogBriefMessageFormatter extends LogBriefMessageFormatter {
    private final ColouringFormatter colouringFormatter;

    public ColouringLogBriefMessageFormatter() {
        this(new ColouringFormatter());
    }

    ColouringLogBriefMessageFormatter(ColouringFormatter colouringFormatter) {
        this.colouringFormatter = colouringFormatter;
    }

    @Override
    String performFormat(LogRecordMessage logRecord) {
        String originalMessage = super.performFormat(logRecord);
        return colouringFormatter.performFormat(originalMessage, logRecord.getLevel());
    }
}
