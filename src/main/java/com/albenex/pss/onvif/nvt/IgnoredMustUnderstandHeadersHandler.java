package com.albenex.pss.onvif.nvt;

import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Declares SOAP headers as understood, so that clients marking them mustUnderstand (addressing and
 * security headers some ONVIF clients always send) get no fault. The headers are left to the
 * interceptors that do read them; messages pass unchanged.
 */
public class IgnoredMustUnderstandHeadersHandler implements SOAPHandler<SOAPMessageContext> {

    private final Set<QName> headers;

    public IgnoredMustUnderstandHeadersHandler(QName... headers) {
        this.headers = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(headers)));
    }

    @Override
    public Set<QName> getHeaders() {
        return headers;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }
}
