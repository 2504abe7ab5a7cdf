package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

/**
 * Certificate (PKCS#12) uploads through the web API, in two steps held in the HTTP session: the
 * upload keeps the file under "cert-locked-&lt;uploadId&gt;"; unlocking it with its password keeps the
 * opened certificate under "cert-unlocked-&lt;uploadId&gt;".
 */
public class CertificateResourceUtil {

    private static final String LOCKED_PREFIX = "cert-locked-";
    private static final String UNLOCKED_PREFIX = "cert-unlocked-";

    /**
     * Keeps an uploaded certificate file in the session under a new upload id. A file that opens
     * without a password is unlocked at once; otherwise the result is marked locked.
     */
    public static SSLDetailAdto uploadCertificate(byte[] cert, HttpServletRequest request) {
        if (cert == null || cert.length == 0) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorUnlockingCertificate");
        }
        String uploadId = StringUtil.generateSecureRandom(8);
        request.getSession().setAttribute(LOCKED_PREFIX + uploadId, cert);
        SSLDetailAdto unlocked = unlockCertificate("", uploadId, request, false);
        if (unlocked != null) {
            return unlocked;
        }
        SSLDetailAdto locked = new SSLDetailAdto();
        locked.uploadId = uploadId;
        locked.isLocked = true;
        return locked;
    }

    /**
     * Unlocks an uploaded certificate with its password.
     * @throws PssWebApplicationException (400) if there is no such upload or the password doesn't open it
     */
    public static SSLDetailAdto unlockCertificate(String passphrase, String uploadId, HttpServletRequest request) {
        SSLDetailAdto details = unlockCertificate(passphrase, uploadId, request, false);
        if (details == null) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorUnlockingCertificate");
        }
        return details;
    }

    /**
     * Unlocks an uploaded certificate with its password (with allowCertAlias, a store holding only
     * certificates, such as a trust store, also unlocks); null if there is no such upload or the
     * password doesn't open it.
     */
    public static SSLDetailAdto unlockCertificate(String passphrase, String uploadId, HttpServletRequest request, boolean allowCertAlias) {
        HttpSession session = request.getSession(false);
        if (session == null || uploadId == null) {
            return null;
        }
        byte[] cert = (byte[]) session.getAttribute(LOCKED_PREFIX + uploadId);
        if (cert == null) {
            return null;
        }
        char[] password = passphrase == null ? new char[0] : passphrase.toCharArray();
        VdsCertificate certificate = SSLUtil.unlockCertificate(cert, password, allowCertAlias);
        if (certificate == null) {
            return null;
        }
        SSLDetailAdto details = SSLUtil.loadCertificate(cert, password);
        if (details == null) {
            details = new SSLDetailAdto();
        }
        details.uploadId = uploadId;
        details.isLocked = false;
        session.setAttribute(UNLOCKED_PREFIX + uploadId, certificate);
        return details;
    }
}
