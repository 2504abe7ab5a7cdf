package com.albenex.pss.manager.logic.dockcontroller.exceptions;

/**
 * Why a dock controller's connection test could not be run or failed.
 */
public class DockTestConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DockTestConnectionException(String message) {
        super(message);
    }
}
