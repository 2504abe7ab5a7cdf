/*
 * Unchecked exception carrying only a message, thrown for unknown beacon groups and rejected CSV
 * imports.
 */
package com.albenex.pss.manager.logic.beacon;

public class BeaconGroupException extends RuntimeException {
    private static final long serialVersionUID = -3958728625316026353L;

    public BeaconGroupException(String msg) {
        super(msg);
    }
}
