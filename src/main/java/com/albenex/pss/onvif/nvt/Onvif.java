package com.albenex.pss.onvif.nvt;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.Soap12;

/**
 * ONVIF constants and the SOAP faults the ONVIF services raise.
 */
public final class Onvif {
    public static final String ERROR_NAMESPACE = "http://www.onvif.org/ver10/error";

    private Onvif() {
    }

    /** A sender fault with the ONVIF NotAuthorized subcode, sent with HTTP status 400. */
    public static SoapFault onvifFaultUnauthorized() {
        SoapFault fault = new SoapFault("Sender not authorized", Soap12.getInstance().getSender());
        fault.setSubCode(new QName(ERROR_NAMESPACE, "NotAuthorized"));
        fault.setStatusCode(400);
        return fault;
    }
}
