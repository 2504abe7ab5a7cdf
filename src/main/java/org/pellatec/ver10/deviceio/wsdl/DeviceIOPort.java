package org.pellatec.ver10.deviceio.wsdl;

import jakarta.jws.WebService;

/**
 * Client port of the ONVIF device IO service of a camera. No operation of it is called here, so
 * it declares none.
 */
@WebService(targetNamespace = "http://www.pellatec.org/ver10/deviceIO/wsdl", name = "DeviceIOPort")
public interface DeviceIOPort {
}
