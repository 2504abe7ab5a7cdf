package com.albenex.pss.manager.webserver.api;

import java.util.Locale;
import java.util.Optional;

/**
 * How a query of the audit log is answered: as the JSON list the web client shows, or as a
 * downloaded CSV or PDF file. The file types are chosen with the "format" query parameter.
 */
public enum AuditLogsPresentationType {
    /** JSON list for the web client; used when no format is given. */
    UI_PRESENTATION,
    /** Downloaded CSV file ("csv"). */
    CSV,
    /** Downloaded PDF report ("pdf"). */
    PDF;

    /**
     * The file type named by a "format" value, ignoring case: "csv" or "pdf". Any other value,
     * including the name of the JSON presentation, gives empty.
     */
    public static Optional<AuditLogsPresentationType> forValue(String format) {
        if (format == null) {
            return Optional.empty();
        }
        switch (format.trim().toLowerCase(Locale.ROOT)) {
            case "csv":
                return Optional.of(CSV);
            case "pdf":
                return Optional.of(PDF);
            default:
                return Optional.empty();
        }
    }
}
