package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON details shared by clips of media; holds the kinds of recording device the client
 * shows specially.
 */
public class VideoClipAdto {

    /** Recording devices the client shows specially. */
    public enum SpecialDeviceType {
        /** A source device (footage imported rather than recorded by a body camera). */
        SOURCE
    }
}
