/*
 * An immutable outcome of a signature check: a result type, plus a message and a cause when the
 * check failed. Instances come only from the static factories. success, noSignature and
 * notVerified carry neither message nor cause, while fail takes whatever result type the caller
 * passes. isSuccess is true only for SUCCESS.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.SignatureVerificationResultType;

/**
 * The outcome of checking a recording's signature, with a message and the exception behind a
 * verification error when there was one.
 */
public class SignatureVerificationResult {

    private final SignatureVerificationResultType result;
    private final String message;
    private final Throwable exception;

    /**
     * Private, so the factories below are the only way to build a result.
     */
    private SignatureVerificationResult(SignatureVerificationResultType result, String message, Throwable exception) {
        this.result = result;
        this.message = message;
        this.exception = exception;
    }

    public static SignatureVerificationResult success() {
        return new SignatureVerificationResult(SignatureVerificationResultType.SUCCESS, null, null);
    }

    public static SignatureVerificationResult noSignature() {
        return new SignatureVerificationResult(SignatureVerificationResultType.NO_SIGNATURE, null, null);
    }

    public static SignatureVerificationResult notVerified() {
        return new SignatureVerificationResult(SignatureVerificationResultType.NOT_VERIFIED, null, null);
    }

    /**
     * Leaves the cause null; the other overload attaches the exception behind the failure.
     */
    public static SignatureVerificationResult fail(SignatureVerificationResultType result, String message) {
        return new SignatureVerificationResult(result, message, null);
    }

    public static SignatureVerificationResult fail(SignatureVerificationResultType result, String message, Throwable exception) {
        return new SignatureVerificationResult(result, message, exception);
    }

    public SignatureVerificationResultType getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean isSuccess() {
        return result == SignatureVerificationResultType.SUCCESS;
    }

    @Override
    public String toString() {
        // The result's string form, followed by ": " and the message only when a message is set.
        return result + (message == null ? "" : ": " + message);
    }
}
