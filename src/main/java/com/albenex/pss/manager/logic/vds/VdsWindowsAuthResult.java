package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authslave.AuthSlaveResponseDto;

/**
 * A site's answer to a Windows (Negotiate/NTLM) authentication step it ran for this server: the
 * identity when the handshake finished, and the challenge headers to pass back to the browser.
 */
public class VdsWindowsAuthResult extends VdsClientEventResponse {

    public final AuthSlaveResponseDto identity;

    public VdsWindowsAuthResult(ResponseStatus result, String resultMessage, AuthSlaveResponseDto identity) {
        super(result, resultMessage);
        this.identity = identity;
    }
}
