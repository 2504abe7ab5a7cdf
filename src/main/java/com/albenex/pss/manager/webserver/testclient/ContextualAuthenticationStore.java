/*
 * Authentication store for ContextHttpClient that holds nothing itself. Its lookups return proxies
 * that resolve, when used, against the authentication store of the HttpClientContext attached to
 * the request, so each context keeps its own credentials and results while sharing one client.
 * Results produced through a proxy are wrapped together with the store that made them, so adding
 * or removing them reaches that store.
 */
package com.albenex.pss.manager.webserver.testclient;

import java.net.URI;

import org.eclipse.jetty.client.Authentication;
import org.eclipse.jetty.client.AuthenticationStore;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.util.Attributes;

public class ContextualAuthenticationStore implements AuthenticationStore
{
   @Override
   public void addAuthentication(Authentication authentication)
   {
      // Credentials belong to each HttpClientContext's own store; adding, removing or clearing
      // them here throws.
      throw new UnsupportedOperationException("Must add authentication via ContextHttpClient");
   }

   public void removeAuthentication(Authentication authentication)
   {
      throw new UnsupportedOperationException("Must remove authentication via ContextHttpClient");
   }

   @Override
   public void clearAuthentications()
   {
      throw new UnsupportedOperationException("Must clear authentication via ContextHttpClient");
   }

   @Override
   public Authentication findAuthentication(String type, URI uri, String realm)
   {
      // Always returns a proxy, whatever the type, URI or realm, so the real match is only tried
      // in authenticate, once the request and its context are known.
      return new DeferredAuthenticationProxy(type, uri, realm);
   }

   @Override
   public void addAuthenticationResult(Authentication.Result result)
   {
      // Expects the ResultProxy returned by DeferredAuthenticationProxy.authenticate; a Result of
      // any other class fails the cast with ClassCastException.
      ResultProxy vr = (ResultProxy) result;
      vr.actualStore.addAuthenticationResult(vr.actualResult);
   }

   @Override
   public void removeAuthenticationResult(Authentication.Result result)
   {
      ResultProxy vr = (ResultProxy) result;
      vr.actualStore.removeAuthenticationResult(vr.actualResult);
   }

   @Override
   public void clearAuthenticationResults()
   {}

   @Override
   public Authentication.Result findAuthenticationResult(URI uri)
   {
      // As with findAuthentication, the lookup for this URI is put off until apply, when the
      // request's context is known.
      return new DeferredResultProxy(uri);
   }

   private class DeferredAuthenticationProxy implements Authentication
   {
      private String type;
      private URI uri;
      private String realm;

      private DeferredAuthenticationProxy(String type, URI uri, String realm)
      {
         this.type = type;
         this.uri = uri;
         this.realm = realm;
      }

      public boolean matches(String type, URI uri, String realm)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public Authentication.Result authenticate(Request request, ContentResponse response, Authentication.HeaderInfo headerInfo, Attributes context)
      {
         // Ask the target request's virtual client for an Authentication store so that it
         // doesn't follow the delegated HttpClient's AuthenticationStore implementation
         HttpClientContext vcontext = HttpClientContext.getContext(request);
         // A missing context, no matching authentication in its store, or a null result from the
         // real authentication all end in returning null.
         if (vcontext != null)
         {
            Authentication auth = vcontext.authStore.findAuthentication(type, uri, realm);
            if (auth != null)
            {
               Authentication.Result realResult = auth.authenticate(request, response, headerInfo, context);
               if (realResult != null)
               {
                  // Wrapping keeps the producing store alongside the result for
                  // addAuthenticationResult and removeAuthenticationResult.
                  return new ResultProxy(vcontext.authStore, realResult);
               }
            }
         }
         return null;
      }
   }

   private class DeferredResultProxy implements Authentication.Result
   {
      private final URI uri;

      private DeferredResultProxy(URI uri)
      {
         this.uri = uri;
      }

      @Override
      public URI getURI()
      {
         return uri;
      }

      @Override
      public void apply(Request request)
      {
         HttpClientContext vcontext = HttpClientContext.getContext(request);
         if (vcontext != null)
         {
            // A request without a context, or a URI with no stored result in its context, is left
            // unchanged.
            Authentication.Result realResult = vcontext.authStore.findAuthenticationResult(uri);
            if (realResult != null)
            {
               realResult.apply(request);
            }
         }
      }
   }

   private class ResultProxy implements Authentication.Result
   {
      /**
       * The store that produced actualResult; getURI and apply pass straight through to
       * actualResult.
       */
      public final AuthenticationStore actualStore;
      public final Authentication.Result actualResult;

      private ResultProxy(AuthenticationStore actualStore, Authentication.Result actualResult)
      {
         this.actualStore = actualStore;
         this.actualResult = actualResult;
      }

      @Override
      public URI getURI()
      {
         return actualResult.getURI();
      }

      @Override
      public void apply(Request request)
      {
         actualResult.apply(request);
      }
   }
}
