package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.PssServerSessionImpl;

/**
 * A login refused because another user still holds the single admin console session.
 */
public class MultipleConnectionsException extends PssLoginException {

    private static final long serialVersionUID = 1L;

    public MultipleConnectionsException(PssServerSessionImpl session) {
        super(ConErr.MULTIPLE_CONNECTIONS, "User " + session.getFullUsername() + " is logged in on the server.\n"
                + "Connection will time out in " + (session.getLeftTimeUntilTimeout() + 1) + " mins.");
    }
}
