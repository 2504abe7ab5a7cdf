package com.albenex.pss.manager.webserver.api.logging;

import org.apache.cxf.ext.logging.LoggingInInterceptor;

/**
 * Thin subclass of the cxf LoggingInInterceptor that seeds it with VMEX's
 * sensitive-header and sensitive-payload deny-lists.
 */
public final class MaskingInInterceptor extends LoggingInInterceptor implements VmexSensitiveFields {

    /**
     * Both deny-lists are added after the base constructor has run, so every logged inbound
     * message is masked using these names.
     */
    public MaskingInInterceptor() {
        super();
        addSensitiveProtocolHeaderNames(sensitiveHeaderNames());
        addSensitiveElementNames(sensitivePayloadFields());
    }
}
