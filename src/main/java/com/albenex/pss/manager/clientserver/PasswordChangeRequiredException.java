package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

/**
 * A login refused because the user's password is too old or temporary and must be changed first;
 * carries the password rules the new password must meet.
 */
public class PasswordChangeRequiredException extends PssLoginException {

    private static final long serialVersionUID = 1L;

    private final transient Credentials credentials;
    private final transient PssUserOrGroup user;
    private final transient PasswordComplexity complexity;

    public PasswordChangeRequiredException(ConErr connectionError, String message, Credentials credentials,
                                           PssUserOrGroup user, PasswordComplexity complexity) {
        super(connectionError, message);
        this.credentials = credentials;
        this.user = user;
        this.complexity = complexity;
    }

    /**
     * The password rules that apply to the user.
     */
    public PasswordComplexity getComplexity() {
        return complexity;
    }
}
