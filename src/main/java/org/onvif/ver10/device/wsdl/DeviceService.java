package org.onvif.ver10.device.wsdl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * JAX-WS client for the ONVIF device management service. The WSDL location may be null, in which case the port is
 * built from the annotations of its interface.
 */
@WebServiceClient(name = "DeviceService", targetNamespace = "http://www.onvif.org/ver10/device/wsdl")
public class DeviceService
    extends Service
{

    private final static QName SERVICE_QNAME = new QName("http://www.onvif.org/ver10/device/wsdl", "DeviceService");

    public DeviceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE_QNAME);
    }

    @WebEndpoint(name = "DevicePort")
    public Device getDevicePort() {
        return super.getPort(new QName("http://www.onvif.org/ver10/device/wsdl", "DevicePort"), Device.class);
    }
}
