/*
 * Unchecked exception that BeaconCsvParser throws for empty input or any parse failure, keeping
 * the cause when there is one.
 */
package com.albenex.pss.manager.logic.beacon.csvimport;

public class BeaconCsvParseException extends RuntimeException {

    private static final long serialVersionUID = 912560369537918426L;

    public BeaconCsvParseException(String message) {
        super(message);
    }

    public BeaconCsvParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
