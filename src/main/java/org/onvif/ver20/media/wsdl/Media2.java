package org.onvif.ver20.media.wsdl;

import jakarta.jws.WebService;

/**
 * Client port of the ONVIF media (version 2) service of a camera. No operation of it is called
 * here, so it declares none.
 */
@WebService(targetNamespace = "http://www.onvif.org/ver20/media/wsdl", name = "Media2")
public interface Media2 {
}
