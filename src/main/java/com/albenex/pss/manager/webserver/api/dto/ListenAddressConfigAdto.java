/*
 * Builds the API view of one listen address from its model object. Endpoint settings are copied
 * field by field. The stored certificate is not exposed; it becomes a status flag plus parsed
 * details, where the passphrase is turned into characters and the certificate is loaded by
 * SSLUtil. The no-argument constructor leaves every field at its default.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.ArrayUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ListenAddressConfigAdto {
    @Schema(description = "Listen address ID.")
    public String id;

    @Schema(description = "List of this listen address' functions.")
    public List<WebServerConfig.AddressFunction> functions;

    @Schema(description = "Listen address host name.")
    public String host;

    @Schema(description= "Listen address port.")
    public int port;

    @Schema(description = "Whether SSL is enabled.")
    public boolean useSsl;

    @Schema(description = "The secure protocol policy to use for this listen address.")
    public SecureProtocolPolicy secureProtocolPolicy;

    @Schema(description = "Whether to use certificate forwarding for this listen address.")
    public boolean useCertificateForwarding;

    @Schema(description = "Status of the SSL certificate: new, unchanged or removed.",
        requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    public CertificateStatus webServerCertificate;

    @Schema(description = "Details of SSL certificate tied to this listen address. Null if no SSL certificate.")
    public SSLDetailAdto webServerCertificateDetails;

    @Schema(description = "Certificate Revocation list check, whether the certificate has been revoked or not.")
    public boolean crlCheck;

    /**
     * This constructor only ever sets UNCHANGED or null; NEW and REMOVED are never produced here.
     */
    public enum CertificateStatus { NEW, UNCHANGED, REMOVED }

    public ListenAddressConfigAdto() {}

    public ListenAddressConfigAdto(ListenAddressConfig listenAddress) {
        this.id=listenAddress.id;
        // The function list is copied into a new ArrayList, so later edits to the DTO's list do
        // not reach the model; the source list must be non-null, since the ArrayList copy
        // constructor throws on null.
        this.functions=new ArrayList<>(listenAddress.functions);
        this.host = listenAddress.host;
        this.port = listenAddress.port;
        this.useSsl = listenAddress.useSsl;
        this.secureProtocolPolicy = listenAddress.secureProtocolPolicy;
        this.useCertificateForwarding = listenAddress.useCertificateForwarding;
        this.crlCheck = listenAddress.crlCheck;
        VdsCertificate cert=listenAddress.certificate;
        // A certificate counts as present only when it is non-null and not empty, so an empty
        // certificate object is treated exactly like no certificate.
        boolean hasCertificate=cert!=null && ! cert.isEmpty();
        // With no certificate, both webServerCertificate and webServerCertificateDetails stay
        // null.
        this.webServerCertificate=hasCertificate ? ListenAddressConfigAdto.CertificateStatus.UNCHANGED : null;
        if (hasCertificate) {
            // Each passphrase byte is decoded as one ISO-8859-1 character, so the character array
            // has the same length as the byte array.
            char[] passphrase= ArrayUtil.toCharArray(cert.getPassphrase(), StandardCharsets.ISO_8859_1);
            this.webServerCertificateDetails=SSLUtil.loadCertificate(cert.getCertificate(),passphrase);
        }

    }
}
