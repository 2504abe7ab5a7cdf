/*
 * Unchecked exception for audit log PDF failures, so callers need not declare it; a message, a
 * cause, or both can be given.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

/**
 * Thrown when the audit log PDF cannot be generated.
 */
public class PdfGenerationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PdfGenerationException(String message) {
        super(message);
    }

    public PdfGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PdfGenerationException(Throwable cause) {
        super(cause);
    }
}
