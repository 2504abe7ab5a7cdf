/*
 * Checked exception that carries only a message, so any method throwing it must declare it or have
 * its callers catch it.
 */
package com.albenex.pss.manager.logic.dockcontroller.exceptions;

public class VmCertificateNotFoundException extends Exception {
    
    private static final long serialVersionUID = -670103318927185179L;

    public VmCertificateNotFoundException(String message) {
        super(message);
    }

}
