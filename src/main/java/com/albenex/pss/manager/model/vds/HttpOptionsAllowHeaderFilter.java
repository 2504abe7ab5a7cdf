/*
 * Rewrites the Allow header of OPTIONS responses after downstream processing, so that TRACE and
 * TRACK are no longer advertised. Method names are compared case-insensitively.
 */
package com.albenex.pss.manager.model.vds;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

public class HttpOptionsAllowHeaderFilter extends HttpFilter
{
	private static final long serialVersionUID = -2227515466397718025L;

	@Override
	protected void doFilter( HttpServletRequest req, HttpServletResponse res, FilterChain chain ) throws IOException, ServletException
	{
		// The chain runs first so that an Allow header set downstream can be read and replaced.
		chain.doFilter( req, res );

		if( !"OPTIONS".equals( req.getMethod() ) ) {
			return;
		}

		String allowHeader = res.getHeader( "Allow" );
		if( allowHeader == null ) {
			return;
		}

		// Example: "GET, TRACE, OPTIONS" becomes "GET, OPTIONS". "GET,HEAD" is rejoined as "GET,
		// HEAD", which differs from the original and is rewritten even though nothing was removed.
		String filteredAllowHeader = Arrays.stream( allowHeader.split( "," ) )
				.map( String::trim )
				.filter( method -> !"TRACE".equalsIgnoreCase( method ) )
				.filter( method -> !"TRACK".equalsIgnoreCase( method ) )
				.collect( Collectors.joining( ", " ) );

		if( !allowHeader.equals( filteredAllowHeader ) ) {
			res.setHeader( "Allow", filteredAllowHeader );
		}
	}

}
