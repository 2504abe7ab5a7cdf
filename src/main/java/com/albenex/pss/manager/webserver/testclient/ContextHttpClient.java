/*
 * Jetty HttpClient that keeps no cookies, credentials or user agent of its own and takes them from
 * the HttpClientContext attached to each request. newRequest attaches the context and copies in
 * its matching cookies and user agent, and copyRequest repeats this for follow-up requests.
 * Set-Cookie headers on responses are stored back into that context's cookie store, and
 * authentication lookups go through a ContextualAuthenticationStore that resolves against the
 * request's context.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.util.Log;

import java.net.URI;

import org.eclipse.jetty.client.AuthenticationStore;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpCookieStore;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.RFC6265SetCookieParser;

/**
 * HttpClient whose requests each carry an HttpClientContext. Cookies, authentication and the user agent are taken
 * from that context instead of the shared client; otherwise it acts like the base class.
 */
public class ContextHttpClient extends HttpClient
{
   private static final Log LOG = Log.makeLog();
   /**
    * Returned by getAuthenticationStore so the base client's authentication handling is routed to
    * each request's context.
    */
   final ContextualAuthenticationStore virtualAuthStore = new ContextualAuthenticationStore();
   final RFC6265SetCookieParser cookieParser = new RFC6265SetCookieParser();

   private ContextHttpClient(HttpClientTransport transport)
   {
      super(transport);
   }

   public static ContextHttpClient create(HttpClientTransport transport)
   {
      ContextHttpClient contextHttpClient = new ContextHttpClient(transport);
      // An empty shared cookie store and no default user agent mean nothing is shared between
      // contexts; setupRequest supplies both from the context instead.
      contextHttpClient.setHttpCookieStore(new HttpCookieStore.Empty());
      contextHttpClient.setUserAgentField(null);
      return contextHttpClient;
   }

   @Override
   public AuthenticationStore getAuthenticationStore()
   {
      return virtualAuthStore;
   }

   public Request newRequest(URI uri, HttpClientContext httpContext)
   {
      Request req = super.newRequest(uri);
      setupRequest(req, httpContext);
      return req;
   }

   @Override
   protected Request copyRequest(Request oldRequest, URI newURI)
   {
      Request req = super.copyRequest(oldRequest, newURI);
      // The copy inherits the context of the request it replaces, so a redirect or authentication
      // retry keeps the same cookies and credentials.
      HttpClientContext ctxt = HttpClientContext.getContext(oldRequest);
      setupRequest(req, ctxt);

      return req;
   }

   private void setupRequest(Request req, HttpClientContext ctxt)
   {
      if (ctxt == null)
      {
         return;
      }
      HttpClientContext.setContext(req, ctxt);

      URI uri = req.getURI();
      if (uri != null)
      {
         for (HttpCookie cookie: ctxt.cookieStore.match(uri))
         {
            req.cookie(cookie);
         }
      }

      if (ctxt.userAgentField != null)
      {
         // put replaces any User-Agent header already on the request.
         req.headers(headers -> headers.put(ctxt.userAgentField));
      }

      req.onResponseHeader(new Response.HeaderListener()
      {
         @Override
         public boolean onHeader(Response response, HttpField field)
         {
            HttpHeader fieldHeader = field.getHeader();
            if (fieldHeader != null)
            {
               switch(fieldHeader)
               {
                  case SET_COOKIE:
                  case SET_COOKIE2:
                  {
                     storeCookie(ctxt.cookieStore, response.getRequest().getURI(), field);
                     // Returning false stops the base client from handling this header further, so
                     // the cookie lands only in the context's store, keyed by the URI of the
                     // request that received it.
                     return false;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
            return true;
         }
      });
   }

   /**
    * A header with no value, or one the RFC 6265 parser rejects, is dropped without error.
    */
   private void storeCookie(HttpCookieStore cookieStore, URI uri, HttpField field)
   {
      String value = field.getValue();
      if (value != null)
      {
         HttpCookie cookie = cookieParser.parse(value);
         if (cookie != null)
         {
            cookieStore.add(uri, cookie);
         }
      }
   }

   @Override
   public void close()
   {
      try
      {
         super.close();
      }
      catch (InterruptedException e)
      {
         // Restores the interrupt flag instead of propagating; any other exception is only logged,
         // so callers never see a failure from close.
         Thread.currentThread().interrupt();
      }
      catch (Exception e)
      {
         LOG.warn("Exception thrown when closing HTTP client: %s", e.getMessage());
      }
   }
}
