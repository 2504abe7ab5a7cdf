/*
 * JAX-WS client entry point for the ONVIF Media2 web service. A static block turns a fixed
 * relative file URL for the WSDL into a URL once. The constructors pass either that URL or a
 * caller-supplied location and service name to Service, and the getters ask Service for a Media2
 * proxy bound to the Media2Port endpoint. A bad built-in URL is reported only when a constructor
 * without a location argument runs.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "Media2Service", targetNamespace = "http://www.onvif.org/ver20/media/wsdl", wsdlLocation = "file:onvif/specification/ver20/media/wsdl/media.wsdl")
public class Media2Service
    extends Service
{

    private final static URL MEDIA2SERVICE_WSDL_LOCATION;
    private final static WebServiceException MEDIA2SERVICE_EXCEPTION;
    private final static QName MEDIA2SERVICE_QNAME = new QName("http://www.onvif.org/ver20/media/wsdl", "Media2Service");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            // The URL is only built here; nothing checks that the WSDL file exists at this point.
            url = URI.create("file:onvif/specification/ver20/media/wsdl/media.wsdl").toURL();
        } catch (IllegalArgumentException | MalformedURLException ex) {
            // The error is stored instead of thrown, so loading the class still succeeds and the
            // constructors that take their own URL keep working.
            e = new WebServiceException(ex);
        }
        MEDIA2SERVICE_WSDL_LOCATION = url;
        MEDIA2SERVICE_EXCEPTION = e;
    }

    public Media2Service() {
        super(__getWsdlLocation(), MEDIA2SERVICE_QNAME);
    }

    public Media2Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), MEDIA2SERVICE_QNAME, features);
    }

    public Media2Service(URL wsdlLocation) {
        super(wsdlLocation, MEDIA2SERVICE_QNAME);
    }

    public Media2Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, MEDIA2SERVICE_QNAME, features);
    }

    /**
     * Lets callers use a service QName other than the fixed Media2Service name.
     */
    public Media2Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Media2Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns Media2
     */
    @WebEndpoint(name = "Media2Port")
    public Media2 getMedia2Port() {
        // Passes the same port QName and Media2 interface that the overload below uses.
        return super.getPort(new QName("http://www.onvif.org/ver20/media/wsdl", "Media2Port"), Media2 .class);
    }

    /**
     * 
     * @param features
     *     A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Media2
     */
    @WebEndpoint(name = "Media2Port")
    public Media2 getMedia2Port(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.onvif.org/ver20/media/wsdl", "Media2Port"), Media2 .class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same stored exception instance on every call from the default-location
        // constructors.
        if (MEDIA2SERVICE_EXCEPTION!= null) {
            throw MEDIA2SERVICE_EXCEPTION;
        }
        return MEDIA2SERVICE_WSDL_LOCATION;
    }

}
