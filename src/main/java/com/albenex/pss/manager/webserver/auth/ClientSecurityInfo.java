package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

/**
 * What is known about the security of a client connection: whether it came from a private
 * address, and the result of validating its client certificate (null when none was sent).
 */
public record ClientSecurityInfo(boolean priv, ClientCertificateValidateResult certificateValidateResult) {
}
