/*
 * Creates JAX-WS proxies for the ONVIF subscription manager port, typed with the
 * SubscriptionManager interface imported from the org.oasis_open package. A static block converts
 * the fixed event.wsdl path into WSDL_LOCATION once per class load and logs instead of throwing if
 * that fails. Constructors choose between that default and a caller-supplied URL, and between
 * SERVICE and a caller-supplied QName, then hand both to Service. getSubscriptionManagerPort then
 * returns a proxy bound to SubscriptionManagerPort.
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

import org.oasis_open.docs.wsn.bw_2.SubscriptionManager;

/**
 * JAX-WS client for the ONVIF subscription manager service.
 *
 */
@WebServiceClient(name = "SubscriptionManagerService", wsdlLocation = "file:onvif/specification/ver10/events/wsdl/event.wsdl", targetNamespace = "http://www.onvif.org/ver10/events/wsdl")
public class SubscriptionManagerService
   extends Service
{
   /**
    * Null after a failed conversion; the no-URL constructors inherit that null.
    */
   public final static URL WSDL_LOCATION;
   public final static QName SERVICE = new QName("http://www.onvif.org/ver10/events/wsdl", "SubscriptionManagerService");
   /**
    * Port name used by both getSubscriptionManagerPort overloads.
    */
   public final static QName SubscriptionManagerPort = new QName("http://www.onvif.org/ver10/events/wsdl", "SubscriptionManagerPort");
   static
   {
      URL url = null;
      try
      {
         // The same path as in the pull point service class, so both clients read one WSDL file.
         URI uri = URI.create("file:onvif/specification/ver10/events/wsdl/event.wsdl");
         url = uri.toURL();
      }
      catch (IllegalArgumentException | MalformedURLException e)
      {
         // Logged at INFO and swallowed, so construction can still proceed with a null default
         // location.
         Logger.getLogger(SubscriptionManagerService.class.getName()).log(Level.INFO,
            "Can not initialize the default wsdl from {0}", "file:onvif/specification/ver10/events/wsdl/event.wsdl");
      }
      // Single assignment of the final field, reached whether or not the try block succeeded.
      WSDL_LOCATION = url;
   }

   public SubscriptionManagerService(URL wsdlLocation)
   {
      super(wsdlLocation, SERVICE);
   }

   /**
    * Lets a caller target a differently named service in another WSDL.
    */
   public SubscriptionManagerService(URL wsdlLocation, QName serviceName)
   {
      super(wsdlLocation, serviceName);
   }

   public SubscriptionManagerService()
   {
      super(WSDL_LOCATION, SERVICE);
   }

   /**
    * Default WSDL and service name, plus features that configure the Service itself.
    */
   public SubscriptionManagerService(WebServiceFeature... features)
   {
      super(WSDL_LOCATION, SERVICE, features);
   }

   public SubscriptionManagerService(URL wsdlLocation, WebServiceFeature... features)
   {
      super(wsdlLocation, SERVICE, features);
   }

   /**
    * The most general form; every other constructor fixes one or more of these arguments.
    */
   public SubscriptionManagerService(URL wsdlLocation, QName serviceName, WebServiceFeature... features)
   {
      super(wsdlLocation, serviceName, features);
   }

   /**
    * @return returns SubscriptionManager
    */
   @WebEndpoint(name = "SubscriptionManagerPort")
   public SubscriptionManager getSubscriptionManagerPort()
   {
      // The proxy type comes from the imported interface, not from this package.
      return super.getPort(SubscriptionManagerPort, SubscriptionManager.class);
   }

   /**
    * @param features
    *           A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>
    *           parameter will have their default values.
    * @return returns SubscriptionManager
    */
   @WebEndpoint(name = "SubscriptionManagerPort")
   public SubscriptionManager getSubscriptionManagerPort(WebServiceFeature... features)
   {
      // Passes the caller's features through to this one proxy; supported features left out of the
      // array keep their defaults.
      return super.getPort(SubscriptionManagerPort, SubscriptionManager.class, features);
   }

}
