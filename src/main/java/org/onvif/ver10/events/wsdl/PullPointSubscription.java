package org.onvif.ver10.events.wsdl;

import jakarta.jws.WebService;

/**
 * Client port of the ONVIF pull point subscription of a camera's event service. No operation of
 * it is called here, so it declares none.
 */
@WebService(targetNamespace = "http://www.onvif.org/ver10/events/wsdl", name = "PullPointSubscription")
public interface PullPointSubscription {
}
