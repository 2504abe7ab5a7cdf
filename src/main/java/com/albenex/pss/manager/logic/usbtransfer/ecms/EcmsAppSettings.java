package com.albenex.pss.manager.logic.usbtransfer.ecms;

/**
 * The settings file handed to the evidence management client (ECMS) for USB transfer, written as
 * JSON. The file holds the manager's external API address, the ECMS addresses and connection
 * string, the root certificate and a client keystore with its password.
 */
public class EcmsAppSettings {

    /** The public URL of the manager's external API (EMAPI). */
    public String emapiUrl;
    public String ecmsUrl;
    public String ecmsInternalUrl;
    public String ecmsConnectionString;
    /** Base64 DER of the certificate the client trusts for the manager. */
    public String rootCertificate;
    /** Base64 PKCS#12 keystore holding the client certificate and key. */
    public String clientCertificate;
    public String clientCertificatePassword;
    /** The realm used for digest authentication against the manager. */
    public String digestAuthRealm;
}
