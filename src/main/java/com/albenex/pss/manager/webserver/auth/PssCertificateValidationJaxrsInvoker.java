/*
 * Runs for a JAX-RS call only when the method's required permission is of type DEVICE. It reads
 * the client's X.509 certificates from the request, validates them, and stores the outcome as a
 * request attribute for later code to read. It supplies no invocation values: every path returns
 * an empty contents list.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateProvider;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidator;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.cxf.message.MessageContentsList;

/**
 * An invoker that validates client certificates for device-authenticated methods,
 * storing the validation result as a request attribute.
 */
public class PssCertificateValidationJaxrsInvoker extends AbstractPssJaxrsInvoker {

	/**
	 * Prefixing the key with the class name keeps it from clashing with other request attributes.
	 */
	public static final String PSS_CLIENT_VERIFICATION_RESULT_ATTRIBUTE = PssCertificateValidationJaxrsInvoker.class.getName() + ".pssClientCertVerificationResult";

	private final ClientCertificateProvider clientCertificateProvider;
	private final ClientCertificateValidator clientCertificateValidator;

	public PssCertificateValidationJaxrsInvoker(final ClientCertificateProvider clientCertificateProvider, final ClientCertificateValidator clientCertificateValidator) {
		this.clientCertificateProvider = clientCertificateProvider;
		this.clientCertificateValidator = clientCertificateValidator;
	}

	@Override
	protected MessageContentsList invoke(ServletContext context, HttpServletRequest request, Logic logic, PssPermissionCheckResult permissionCheckResult) {
		final MessageContentsList result = new MessageContentsList();
		// Methods with no declared permission requirement skip certificate handling entirely.
		if(permissionCheckResult.pssPermissionRequired == null) {
			return result;
		}
		final ApiAuthType authType = permissionCheckResult.pssPermissionRequired.type();
		if(authType != ApiAuthType.DEVICE) {
			return result;
		}
		final List<X509Certificate> certificates = clientCertificateProvider.getCertificates(request);
		// With null or no certificates no attribute is set, so readers get null rather than a
		// failed validation result.
		if(certificates != null && !certificates.isEmpty()) {
			final ClientCertificateValidateResult validationResult = clientCertificateValidator.validate(certificates);
			request.setAttribute(PSS_CLIENT_VERIFICATION_RESULT_ATTRIBUTE, validationResult);
		}
		return result;
	}
}
