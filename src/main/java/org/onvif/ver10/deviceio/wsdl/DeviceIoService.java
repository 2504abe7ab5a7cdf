/*
 * Builds JAX-WS client proxies for the ONVIF DeviceIO port. A static initializer turns the fixed
 * relative WSDL path into a URL once, when the class loads. Constructors without a URL argument
 * use that URL, the others use the caller's, and any constructor without a QName binds to SERVICE.
 * getDeviceIoPort then asks the Service base class for a DeviceIOPort proxy bound to the
 * DeviceIoPort name.
 */
package org.onvif.ver10.deviceio.wsdl;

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
 * JAX-WS client for the ONVIF DeviceIO service.
 *
 */
@WebServiceClient(name = "DeviceIoService", wsdlLocation = "file:onvif/wsdl/ver10/deviceio.wsdl", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
public class DeviceIoService
   extends Service
{
   /**
    * Null when the path cannot be converted to a URL; assigned exactly once, by the static block
    * below.
    */
   public final static URL WSDL_LOCATION;
   public final static QName SERVICE = new QName("http://www.onvif.org/ver10/deviceIO/wsdl", "DeviceIoService");
   public final static QName DeviceIoPort = new QName("http://www.onvif.org/ver10/deviceIO/wsdl", "DeviceIoPort");
   static
   {
      URL url = null;
      try
      {
         // URI.create throws IllegalArgumentException on bad syntax, and toURL can throw it or
         // MalformedURLException. Both are caught so that loading the class never fails here.
         URI uri = URI.create("file:onvif/wsdl/ver10/deviceio.wsdl");
         url = uri.toURL();
      }
      catch (IllegalArgumentException | MalformedURLException e)
      {
         // The failure is only logged at INFO, so it surfaces later, through the null
         // WSDL_LOCATION.
         Logger.getLogger(DeviceIoService.class.getName()).log(Level.INFO,
            "Can not initialize the default wsdl from {0}", "file:onvif/wsdl/ver10/deviceio.wsdl");
      }
      // A final static field needs exactly one assignment, which is why it is assigned after the
      // try block instead of inside it.
      WSDL_LOCATION = url;
   }

   /**
    * Binds the caller's WSDL to the fixed SERVICE name.
    */
   public DeviceIoService(URL wsdlLocation)
   {
      super(wsdlLocation, SERVICE);
   }

   public DeviceIoService(URL wsdlLocation, QName serviceName)
   {
      super(wsdlLocation, serviceName);
   }

   /**
    * Depends on WSDL_LOCATION, which stays null if the static block failed.
    */
   public DeviceIoService()
   {
      super(WSDL_LOCATION, SERVICE);
   }

   public DeviceIoService(WebServiceFeature... features)
   {
      super(WSDL_LOCATION, SERVICE, features);
   }

   public DeviceIoService(URL wsdlLocation, WebServiceFeature... features)
   {
      super(wsdlLocation, SERVICE, features);
   }

   public DeviceIoService(URL wsdlLocation, QName serviceName, WebServiceFeature... features)
   {
      super(wsdlLocation, serviceName, features);
   }

   /**
    * @return returns DeviceIOPort
    */
   @WebEndpoint(name = "DeviceIoPort")
   public DeviceIOPort getDeviceIoPort()
   {
      // The DeviceIoPort QName picks the port within the service, and DeviceIOPort.class is the
      // interface the returned proxy implements.
      return super.getPort(DeviceIoPort, DeviceIOPort.class);
   }

   /**
    * @param features
    *           A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>
    *           parameter will have their default values.
    * @return returns DeviceIOPort
    */
   @WebEndpoint(name = "DeviceIoPort")
   public DeviceIOPort getDeviceIoPort(WebServiceFeature... features)
   {
      // Features passed here are applied to this proxy only.
      return super.getPort(DeviceIoPort, DeviceIOPort.class, features);
   }

}
