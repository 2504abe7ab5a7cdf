/*
 * Jetty customizer that tags every request with the set of address functions given at
 * construction, stored as a request attribute so later handling can check which address purpose
 * the request arrived on.
 */
package com.albenex.pss.manager.model.vds.customizer;

import com.albenex.pss.manager.model.WebServerConfig;

import java.util.Set;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;

public class AttachAddressPurposeCustomizer implements HttpConfiguration.Customizer
{
    public static final String CONNECTOR_PURPOSE_HEADER_NAME = "CONNECTOR_PURPOSE";
    private final Set<WebServerConfig.AddressFunction> functions;

    public AttachAddressPurposeCustomizer(Set<WebServerConfig.AddressFunction> functions)
    {
        this.functions = functions;
    }

    @Override
    public Request customize(Request request, HttpFields.Mutable responseHeaders)
    {
        // Each request receives the same Set reference held by this customizer.
        request.setAttribute(CONNECTOR_PURPOSE_HEADER_NAME, functions);
        return request;
    }
}
