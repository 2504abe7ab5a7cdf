/*
 * Creates JAX-WS proxies for the ONVIF pull point subscription port. The default WSDL URL is built
 * once, in the static block, from the same event.wsdl path that SubscriptionManagerService uses.
 * Each constructor forwards to the matching Service constructor: without a URL it falls back to
 * WSDL_LOCATION, and without a QName it uses SERVICE. Callers build a service, then call
 * getPullPointSubscriptionPort to get a PullPointSubscription proxy whose calls go to the endpoint
 * named by PullPointSubscriptionPort.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * JAX-WS client for the ONVIF pull point subscription service.
 *
 */
@WebServiceClient(name = "PullPointSubscriptionService", wsdlLocation = "file:onvif/specification/ver10/events/wsdl/event.wsdl", targetNamespace = "http://www.onvif.org/ver10/events/wsdl")
public class PullPointSubscriptionService
   extends Service
{
   /**
    * Stays null if URI creation or URL conversion throws; the no-URL constructors pass it to
    * Service as it is.
    */
   public final static URL WSDL_LOCATION;
   public final static QName SERVICE = new QName("http://www.onvif.org/ver10/events/wsdl", "PullPointSubscriptionService");
   /**
    * Names the port inside the service that getPullPointSubscriptionPort binds to.
    */
   public final static QName PullPointSubscriptionPort = new QName("http://www.onvif.org/ver10/events/wsdl", "PullPointSubscriptionPort");
   static
   {
      URL url = null;
      try
      {
         // A relative file path, so the file it points at depends on the working directory.
         URI uri = URI.create("file:onvif/specification/ver10/events/wsdl/event.wsdl");
         url = uri.toURL();
      }
      catch (IllegalArgumentException | MalformedURLException e)
      {
         // The {0} placeholder is filled with the path string, which records the failing path in
         // the message.
         Logger.getLogger(PullPointSubscriptionService.class.getName()).log(Level.INFO,
            "Can not initialize the default wsdl from {0}", "file:onvif/specification/ver10/events/wsdl/event.wsdl");
      }
      // Assigned outside the try block so that the final field gets exactly one assignment on both
      // the success and failure paths.
      WSDL_LOCATION = url;
   }

   public PullPointSubscriptionService(URL wsdlLocation)
   {
      super(wsdlLocation, SERVICE);
   }

   public PullPointSubscriptionService(URL wsdlLocation, QName serviceName)
   {
      super(wsdlLocation, serviceName);
   }

   /**
    * Uses the default WSDL and service name together.
    */
   public PullPointSubscriptionService()
   {
      super(WSDL_LOCATION, SERVICE);
   }

   public PullPointSubscriptionService(WebServiceFeature... features)
   {
      super(WSDL_LOCATION, SERVICE, features);
   }

   /**
    * Only the WSDL location changes here; the service name is still fixed to SERVICE.
    */
   public PullPointSubscriptionService(URL wsdlLocation, WebServiceFeature... features)
   {
      super(wsdlLocation, SERVICE, features);
   }

   public PullPointSubscriptionService(URL wsdlLocation, QName serviceName, WebServiceFeature... features)
   {
      super(wsdlLocation, serviceName, features);
   }

   /**
    * @return returns PullPointSubscription
    */
   @WebEndpoint(name = "PullPointSubscriptionPort")
   public PullPointSubscription getPullPointSubscriptionPort()
   {
      // Returns a proxy typed as PullPointSubscription for the pull point port named above.
      return super.getPort(PullPointSubscriptionPort, PullPointSubscription.class);
   }

   /**
    * @param features
    *           A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>
    *           parameter will have their default values.
    * @return returns PullPointSubscription
    */
   @WebEndpoint(name = "PullPointSubscriptionPort")
   public PullPointSubscription getPullPointSubscriptionPort(WebServiceFeature... features)
   {
      // Supported features left out of the array keep their default values on this proxy.
      return super.getPort(PullPointSubscriptionPort, PullPointSubscription.class, features);
   }

}
