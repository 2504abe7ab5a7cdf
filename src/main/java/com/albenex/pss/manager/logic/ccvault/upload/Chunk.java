package com.albenex.pss.manager.logic.ccvault.upload;

import com.albenex.pss.manager.logic.ccvault.KeyValue;

import org.eclipse.jetty.http.HttpMethod;

import java.util.List;

/**
 * One chunk of a file upload as the vault describes it: the byte range of the file (start and
 * length), and the HTTP method, URL and extra headers to send it with.
 */
public class Chunk {
    public HttpMethod method;
    public String url;
    public List<KeyValue> headers;
    public long chunkStart;
    public long length;

    public Chunk() {
    }
}
