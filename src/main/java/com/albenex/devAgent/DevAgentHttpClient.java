package com.albenex.devAgent;

import java.net.URI;

/**
 * The HTTP client a device agent talks to the server through.
 */
public interface DevAgentHttpClient {
   /** Told once when a request ends: with its HTTP status, or with the error that ended it. */
   interface HttpRequestListener {
      void complete(HttpRequest req, int status, Throwable t);
   }

   /** One request; exactly one of the send methods is called on it. */
   interface HttpRequest {
      void setDigestAuth(String user, String password);

      void putFile(DevAgentDevice device, DevAgentFile file, long offset);

      void postJson(String json);

      void getJson();

      InputStreamWithLength getBinary();

      void abort();

      String getResponseText();
   }

   void setupProxy(String proxyHost, int proxyPort);

   HttpRequest createRequest(URI uri, int timeoutMs, HttpRequestListener listener);
}
