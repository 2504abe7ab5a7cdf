package com.albenex.pss.manager.webserver;

/**
 * The temporary media accesses of TempFileAccessLogic, served under /rmedia/{id} as well as
 * /media-stream/{id}: the same streams, HEAD and byte ranges, for the callers given that path.
 */
public class TempMediaAccessServlet extends TempFileAccessServlet {
    private static final long serialVersionUID = 1L;
}
