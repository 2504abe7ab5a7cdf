package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * JAX-WS client for the ONVIF PTZ service. The WSDL location may be null, in which case the port is
 * built from the annotations of its interface.
 */
@WebServiceClient(name = "PtzService", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
public class PtzService
    extends Service
{

    private final static QName SERVICE_QNAME = new QName("http://www.onvif.org/ver20/ptz/wsdl", "PtzService");

    public PtzService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE_QNAME);
    }

    @WebEndpoint(name = "PtzPort")
    public PTZ getPtzPort() {
        return super.getPort(new QName("http://www.onvif.org/ver20/ptz/wsdl", "PtzPort"), PTZ.class);
    }
}
