package com.albenex.pss.manager.webserver.rtsp;

/**
 * Who is playing an RTSP stream: the user name the client authenticated with, or anonymous.
 */
public class RtspIdentity {

    public static final RtspIdentity ANONYMOUS = new RtspIdentity(null);

    private final String userName;

    public RtspIdentity(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isAnonymous() {
        return userName == null;
    }

    @Override
    public String toString() {
        return isAnonymous() ? "anonymous" : userName;
    }
}
