/*
 * Jetty request customizer that reads a forwarded client certificate from one configured header
 * and tries each parser in list order. The first successful parse result is stored as a request
 * attribute and the remaining parsers are skipped; if none succeeds, each parser's error is
 * gathered and logged as one warning.
 */
package com.albenex.pss.manager.model.vds.certificate.forwarding;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;

public class CertificateForwardingRequestCustomizer implements HttpConfiguration.Customizer
{
    private static final Log LOG = Log.makeLog();
    public static final String HEADER_FORWARDED_CERTIFICATE_ATTRIBUTE = "vmex.ForwardedClientCert";

    private final String headerName;
    private final List<CertificateParser> certificateParsers;
    /**
     * The list size is cached at construction, so the list is assumed not to change size
     * afterwards.
     */
    private final int certificateParsersSize;

    public CertificateForwardingRequestCustomizer(String headerName, List<CertificateParser> certificateParsers)
    {
        this.headerName = headerName;
        this.certificateParsers = certificateParsers;
        certificateParsersSize = certificateParsers.size();
    }

    public Request customize(Request request, HttpFields.Mutable responseHeaders)
    {
        String headerValue = request.getHeaders().get(headerName);
        // A missing or empty header returns null and sets no attribute.
        if (StringUtil.isEmpty(headerValue))
            return null;

        boolean success = false;
        // Slot i holds parser i's error; entries are only all filled when every parser fails,
        // which is the only case that logs them.
        String[] errors = new String[certificateParsersSize];
        for (int i = 0; i < certificateParsersSize; i++) {
            CertificateParser parser = certificateParsers.get(i);
            CertificateParseResult parseResult = parser.parseCertificate(headerValue);
            if (parseResult.isSuccess()) {
                request.setAttribute(HEADER_FORWARDED_CERTIFICATE_ATTRIBUTE, parseResult.getResult());
                success = true;
                break;
            }
            errors[i] = String.format("parsing as '%s' failed: %s", parser.getDescription(), parseResult.getError());
        }
        if (!success) {
            // With an empty parser list, any non-empty header reaches this warning with an empty
            // error list.
            LOG.warn("Failed to parse certificate forwarding header '%s': %s", headerValue, StringUtil.cList(errors));
        }
        return request;
    }
}
