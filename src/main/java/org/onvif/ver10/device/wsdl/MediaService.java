package org.onvif.ver10.device.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;

import java.net.URL;

import javax.xml.namespace.QName;

import org.onvif.ver10.media.wsdl.Media;

/**
 * JAX-WS client for the ONVIF media service. The WSDL location may be null, in which case the port is
 * built from the annotations of its interface.
 */
@WebServiceClient(name = "MediaService", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
public class MediaService
    extends Service
{

    private final static QName SERVICE_QNAME = new QName("http://www.onvif.org/ver10/media/wsdl", "MediaService");

    public MediaService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE_QNAME);
    }

    @WebEndpoint(name = "MediaPort")
    public Media getMediaPort() {
        return super.getPort(new QName("http://www.onvif.org/ver10/media/wsdl", "MediaPort"), Media.class);
    }
}
