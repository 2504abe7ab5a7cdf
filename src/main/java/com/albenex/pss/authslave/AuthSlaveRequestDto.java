/*
 * Browser request details serialised to the slave for one handshake step.
 */
package com.albenex.pss.authslave;

public class AuthSlaveRequestDto {
    public String method;
    public String authHeader;
    public String remoteHost;
    public int remotePort;
    public int contentLength;
}
