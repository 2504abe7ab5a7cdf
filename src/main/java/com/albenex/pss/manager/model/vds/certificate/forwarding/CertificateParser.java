package com.albenex.pss.manager.model.vds.certificate.forwarding;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

/**
 * Reads the client certificate a TLS-terminating proxy in front of the server forwards in a
 * request header. The usual forms are offered: URL-escaped PEM and plain (or PEM without line
 * breaks) Base64 DER.
 */
public interface CertificateParser {

    /** Parses the header value; never throws. */
    CertificateParseResult parseCertificate(String headerValue);

    /** A short name of the format, for log messages. */
    String getDescription();

    /** The parsers tried in turn for a forwarding header. */
    static List<CertificateParser> defaultParsers() {
        return List.of(new UrlEncodedPemParser(), new Base64DerParser());
    }

    private static CertificateParseResult decode(byte[] der) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return CertificateParseResult.success((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
        } catch (Exception e) {
            return CertificateParseResult.failure(e.getMessage());
        }
    }

    /** PEM text, URL escaped as a single header line. */
    class UrlEncodedPemParser implements CertificateParser {
        @Override
        public CertificateParseResult parseCertificate(String headerValue) {
            try {
                String pem = URLDecoder.decode(headerValue, StandardCharsets.UTF_8);
                if (!pem.contains("-----BEGIN CERTIFICATE-----")) {
                    return CertificateParseResult.failure("no PEM certificate");
                }
                return decode(pem.getBytes(StandardCharsets.US_ASCII));
            } catch (IllegalArgumentException e) {
                return CertificateParseResult.failure(e.getMessage());
            }
        }

        @Override
        public String getDescription() {
            return "URL-encoded PEM";
        }
    }

    /** Base64 DER, with or without PEM armour and whitespace. */
    class Base64DerParser implements CertificateParser {
        @Override
        public CertificateParseResult parseCertificate(String headerValue) {
            String b64 = headerValue.replace("-----BEGIN CERTIFICATE-----", "")
                    .replace("-----END CERTIFICATE-----", "")
                    .replaceAll("\\s", "");
            try {
                return decode(Base64.getDecoder().decode(b64));
            } catch (IllegalArgumentException e) {
                return CertificateParseResult.failure(e.getMessage());
            }
        }

        @Override
        public String getDescription() {
            return "Base64 DER";
        }
    }
}
