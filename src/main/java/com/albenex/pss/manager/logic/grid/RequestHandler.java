package com.albenex.pss.manager.logic.grid;

/**
 * A server that takes the uploads of download requests: this node (a relative address) or a
 * download worker of the grid (an absolute address).
 */
public interface RequestHandler {

    /** True when the upload address is absolute, i.e. on another server. */
    boolean areUrisAbsolute();

    /** The address agents upload to; the request id is appended to it. */
    String getUploadUrl();
}
