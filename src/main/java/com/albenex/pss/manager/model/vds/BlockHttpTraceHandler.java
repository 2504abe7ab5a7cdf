/*
 * Jetty handler that answers TRACE and TRACK requests with status 405 and completes the callback
 * itself. Returning false for every other method leaves the request to the next handler.
 */
package com.albenex.pss.manager.model.vds;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class BlockHttpTraceHandler extends Handler.Abstract
{

	@Override
	public boolean handle( Request request, Response response, Callback callback ) throws Exception
	{
		if( "TRACE".equals( request.getMethod() ) || "TRACK".equals( request.getMethod() ) ) {
			// 405 Method Not Allowed
			response.setStatus( 405 );
			callback.succeeded();
			return true;
		}

		return false;
	}

}
