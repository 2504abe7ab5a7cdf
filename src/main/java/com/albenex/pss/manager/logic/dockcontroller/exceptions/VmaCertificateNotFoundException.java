package com.albenex.pss.manager.logic.dockcontroller.exceptions;

/**
 * Thrown when dock controllers cannot be configured because the VMA CA certificate they need is
 * not available.
 */
public class VmaCertificateNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public VmaCertificateNotFoundException(String message) {
        super(message);
    }
}
