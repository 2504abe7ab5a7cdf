/*
 * Implements DevAgentHttpClient on top of ContextHttpClient. All requests made by one instance
 * share one HttpClientContext, so cookies and digest credentials set through any request carry
 * over to the others, and all go out with a "loac/<agentId>" User-Agent. Each SimpleHttpRequest
 * builds its Jetty request with its timeout at construction; a call to putFile, postJson or
 * getJson then sets method and body and sends it, and the buffering listener reports status and
 * failure to the caller's listener on completion.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.InputStreamWithLength;
import com.albenex.devAgent.impl.Util;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.BufferingResponseListener;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.DigestAuthentication;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class LoacDevAgentHttpClient implements DevAgentHttpClient
{
   private static final byte[] EMPTY = new byte[0];
   private static final Log LOG = Log.makeLog();
   private final ContextHttpClient httpClient;
   /**
    * One context per instance, shared by all requests it creates; setDigestAuth on any request
    * therefore changes it for all of them.
    */
   private final HttpClientContext context = new HttpClientContext();
   private final boolean verbose;
   private final ScheduledExecutorService executor;

   /**
    * Files given to putFile must implement this; getContent supplies the body starting at the
    * given offset.
    */
   public interface LoacDevAgentFile
   {
      Request.Content getContent(long offset);
   }

   public LoacDevAgentHttpClient(ContextHttpClient client, ScheduledExecutorService executor, String agentId, boolean verbose)
   {
      this.verbose = verbose;
      this.httpClient = client;
      this.context.userAgentField = new HttpField(HttpHeader.USER_AGENT, "loac/" + agentId);
      this.executor = executor;
   }

   @Override
   public void setupProxy(String proxyHost, int proxyPort)
   {
      throw new NotImplementedException();
   }

   @Override
   public DevAgentHttpClient.HttpRequest createRequest(URI uri, int timeoutMs, DevAgentHttpClient.HttpRequestListener listener)
   {
      return new SimpleHttpRequest(uri, timeoutMs, listener);
   }

   private class SimpleHttpRequest implements DevAgentHttpClient.HttpRequest
   {
      private final URI uri;
      private final HttpRequestListener listener;
      private final Request request;
      private String jsonResponse;
      /**
       * Taken at construction, so the logged elapsed time includes any wait before sending.
       */
      private final long start = System.currentTimeMillis();

      public SimpleHttpRequest(URI uri, int timeoutMs, final HttpRequestListener listener)
      {
         this.uri = uri;
         this.request = httpClient.newRequest(uri, context);
         this.listener = listener;
         this.request.timeout(timeoutMs, TimeUnit.MILLISECONDS);
      }

      private BufferingResponseListener makeBufferingListener()
      {
         return new BufferingResponseListener()
         {
            @Override
            public void onComplete(Result result)
            {
               String contentType = result.getResponse().getHeaders().get(HttpHeader.CONTENT_TYPE);
               // Only a response whose Content-Type contains "json" is kept as text; otherwise
               // jsonResponse is not set.
               if (contentType != null && contentType.contains("json")) try
               {
                  jsonResponse = getContentAsString();
               }
               catch (Throwable t)
               {
                  // A decoding failure is printed and the completion is still reported below.
                  System.out.println("Failed to decode JSON response: " + t.getMessage());
               }
               if (verbose)
               {
                  LOG.info(result.getRequest().getMethod() + " " + result.getRequest().getURI() + ": " + (result.isSucceeded() ? "OK" : "error") + " " + (result.getFailure() != null ? result.getFailure() : (result.getResponse() != null ? result.getResponse().getStatus() : "")) + " " + (System.currentTimeMillis() - start) + "ms");
                  if (jsonResponse != null)
                  {
                     LOG.trace("  " + jsonResponse);
                  }
               }
               // A missing response is reported as status -1 together with the failure.
               listener.complete(SimpleHttpRequest.this, result.getResponse() == null ? -1 : result.getResponse().getStatus(), result.getFailure());
            }
         };
      }

      @Override
      public void setDigestAuth(String user, String password)
      {
         // Resets the shared context: old credentials, results and cookies are dropped, and digest
         // credentials for realm "API Login" at this request's URI take their place.
         context.authStore.clearAuthentications();
         context.authStore.clearAuthenticationResults();
         context.authStore.addAuthentication(new DigestAuthentication(uri, "API Login", user, password));
         context.cookieStore.clear();
      }

      @Override
      public void putFile(DevAgentDevice device, DevAgentFile file, long offset)
      {
         // Any other file type is never sent; the listener is told at once with status -1 and a
         // NotImplementedException.
         if (file instanceof LoacDevAgentHttpClient.LoacDevAgentFile loacDevAgentFile)
         {
            request.method(HttpMethod.PUT);
            request.body(loacDevAgentFile.getContent(offset));
            // Replaces the constructor's timeout with 6 hours (6 * 60 * 60 = 21600 s) for the
            // whole upload.
            request.timeout(6 * 60 * 60, TimeUnit.SECONDS);
            HttpUtil.setupContentInactivityTimeout(executor, request, "devAgentPUT", true, false);
            request.send(makeBufferingListener());
         }
         else listener.complete(this, -1, new NotImplementedException());
      }

      @Override
      public void postJson(String json)
      {
         if (verbose)
         {
            LOG.info("POST " + uri + "...");
            if (!Util.isEmpty(json))
            {
               LOG.trace("  " + json);
            }
         }
         request.method(HttpMethod.POST);
         request.accept("application/json");
         // A null json is sent as an empty body.
         request.body(new BytesRequestContent("application/json;charset=utf8", json == null ? EMPTY : json.getBytes(StandardCharsets.UTF_8)));
         request.send(makeBufferingListener());
      };

      @Override
      public void getJson()
      {
         if (verbose)
         {
            LOG.info("GET " + uri + "...");
         }
         request.method(HttpMethod.GET);
         request.accept("application/json");
         request.send(makeBufferingListener());
      }

      @Override
      public InputStreamWithLength getBinary()
      {
         throw new NotImplementedException();
      }

      @Override
      public void abort()
      {
         // If the request was already sent, aborting fails the exchange, so the buffering listener
         // still calls listener.complete with this Error as the failure.
         request.abort(new Error("request aborted"));
      }

      @Override
      public String getResponseText()
      {
         // Null until a response with a JSON content type has completed.
         return jsonResponse;
      }
   }
}
