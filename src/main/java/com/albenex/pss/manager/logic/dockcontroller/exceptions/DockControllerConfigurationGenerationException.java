/*
 * Checked exception that carries only a text message, with no wrapped cause.
 */
package com.albenex.pss.manager.logic.dockcontroller.exceptions;

public class DockControllerConfigurationGenerationException extends Exception {
    private static final long serialVersionUID = -3883824915855273200L;

    public DockControllerConfigurationGenerationException(String message) {
        super(message);
    }

}
