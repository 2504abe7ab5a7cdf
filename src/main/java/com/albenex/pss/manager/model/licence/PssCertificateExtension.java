/*
 * Holds a fixed certificate extension identifier string and an optional integer profile.
 */
package com.albenex.pss.manager.model.licence;

public class PssCertificateExtension {
    public static final String PSS_CERTIFICATE_EXTENSION_OID = "2.25.248022314574273498404449618392615779434";
    public Integer profile;
}
