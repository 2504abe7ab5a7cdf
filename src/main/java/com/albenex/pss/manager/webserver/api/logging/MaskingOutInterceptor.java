/*
 * Outbound logging interceptor that, when constructed, registers the header names and payload
 * element names from VmexSensitiveFields with the inherited logging interceptor.
 */
package com.albenex.pss.manager.webserver.api.logging;

import org.apache.cxf.ext.logging.LoggingOutInterceptor;

/** Outbound counterpart to {@link MaskingInInterceptor}. */
public final class MaskingOutInterceptor extends LoggingOutInterceptor implements VmexSensitiveFields {

    public MaskingOutInterceptor() {
        super();
        addSensitiveProtocolHeaderNames(sensitiveHeaderNames());
        addSensitiveElementNames(sensitivePayloadFields());
    }
}
