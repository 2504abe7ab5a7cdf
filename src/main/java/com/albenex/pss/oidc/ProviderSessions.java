/*
 * Session handler for the provider context that, when started, installs its own id manager unless
 * one was already set.
 */
package com.albenex.pss.oidc;

import java.util.Set;

import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.session.DefaultSessionIdManager;
import org.eclipse.jetty.session.SessionManager;

/** Session handler with its own session id manager, which never reuses a requested session id. */
final class ProviderSessions extends SessionHandler
{
    @Override
    public void doStart() throws Exception
    {
        if ( getSessionIdManager() == null )
        {
            setSessionIdManager( new DefaultSessionIdManager( getServer() )
            {
                @Override
                public Set<SessionManager> getSessionManagers()
                {
                    // Limits the manager's view to this handler, so id lookups and invalidation
                    // touch no other handler on the server.
                    return Set.of( ProviderSessions.this );
                }

                @Override
                public String newSessionId( Request request, String requestedId, long created )
                {
                    // Ignores the id a client sent and always generates a new one from the
                    // creation time.
                    return newSessionId( created );
                }
            } );
        }
        super.doStart();
    }
}
