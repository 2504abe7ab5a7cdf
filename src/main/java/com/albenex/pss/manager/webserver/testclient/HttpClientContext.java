/*
 * Per-client state for ContextHttpClient: its own authentication store, cookie store and optional
 * User-Agent header, attached to each request as an attribute under a fixed key.
 */
package com.albenex.pss.manager.webserver.testclient;

import org.eclipse.jetty.client.AuthenticationStore;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.internal.HttpAuthenticationStore;
import org.eclipse.jetty.http.HttpCookieStore;
import org.eclipse.jetty.http.HttpField;

public class HttpClientContext
{
   private static final String KEY = "vctxtkey";
   public AuthenticationStore authStore = new HttpAuthenticationStore();
   public HttpCookieStore cookieStore = new HttpCookieStore.Default();
   public HttpField userAgentField;

   public static HttpClientContext getContext(Request req)
   {
      // Null when no context was set on the request.
      return (HttpClientContext) req.getAttributes().get(KEY);
   }
   public static void setContext(Request req, HttpClientContext context)
   {
      req.attribute(KEY, context);
   }
}
