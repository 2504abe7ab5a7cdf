package org.eclipse.jetty.server;

import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpSession;

import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.session.ManagedSession;

public class JettyServletUtil
{
   private static final Log LOG = Log.makeLog();

   /** Touches the given HttpSession to reset its expiration timer. */
   public static void touchHttpSession(HttpSession httpSession)
   {
      // HttpSession does not declare access(), so go through the Jetty session behind it.
      if (httpSession instanceof SessionHandler.ServletSessionApi servletSessionApi)
      {
         // access() renews the last access time that idle expiry is measured from.
         ManagedSession managedSession = servletSessionApi.getSession();
         try
         {
            managedSession.access(System.currentTimeMillis());
         }
         catch (Throwable t)
         {
            // Failures are logged and swallowed so touching a session never breaks the caller's
            // request.
            LOG.error(t, "Failed to touch HttpSession using ManagedSession.access()");
         }
      }
      else
      {
         LOG.warn("Attempted to touch HttpSession that is not a SessionHandler.ServletSessionApi. Actual type: {}", httpSession.getClass().getName());
      }
   }
}
