package com.albenex.pss.manager.logic.licence;

import java.util.List;

/**
 * Thrown when a licence file cannot be accepted; the reason and its arguments are shown to the user.
 */
public class InvalidLicenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public final InvalidLicenceReason reason;

    public final List<String> invalidReasonArgs;

    public InvalidLicenceException(InvalidLicenceReason reason, String message) {
        this(reason, message, null);
    }

    public InvalidLicenceException(InvalidLicenceReason reason, String message, List<String> invalidReasonArgs) {
        super(message);
        this.reason = reason;
        this.invalidReasonArgs = invalidReasonArgs;
    }
}
