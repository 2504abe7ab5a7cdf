package org.onvif.ver10.deviceio.wsdl;

import jakarta.jws.WebService;

/**
 * Client port of the ONVIF device IO service of a camera. No operation of it is called here, so
 * it declares none.
 */
@WebService(targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", name = "DeviceIOPort")
public interface DeviceIOPort {
}
