/*
 * Jetty asynchronous request content that also carries a byte length chosen by the caller.
 */
package com.albenex.pss.manager.util;

import org.eclipse.jetty.client.AsyncRequestContent;

public class AsyncRequestContentWithContentLength extends AsyncRequestContent
{

    long length;

    public AsyncRequestContentWithContentLength(Long length)
    {
		super();
        // A null length is stored as -1.
        this.length = (length == null) ? -1 : length;
    }
    
    public long getLength()
    {
        return this.length;
    }
}
