package com.albenex.pss.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The JSON log line format: each record as one JSON object (level, logger, thread, date, source,
 * message and stack trace) on its own line.
 */
public class LogJsonMessageFormatter extends Formatter {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").disableHtmlEscaping().create();

    @Override
    public String format(LogRecord record) {
        return performFormat(LogBriefMessageFormatter.toMessage(record));
    }

    String performFormat(LogRecordMessage message) {
        return GSON.toJson(message) + LogRecordMessage.LINE_SEPARATOR;
    }
}
