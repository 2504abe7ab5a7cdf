/*
 * Serves one HTML page with a fresh nonce for each request. The servlet makes 16 random bytes,
 * encodes them as Base64 and splices that value into the style-src directive of an existing
 * Content-Security-Policy header. It then streams webResourceDirectory/pss-web/index.html line by
 * line, replacing each CSP_NONCE_PLACEHOLDER with the same nonce. The request path is not
 * consulted, so any URL mapped to this servlet returns that index page.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;

public class HtmlNonceServlet extends DefaultServlet {
	private static final long serialVersionUID = -2133117487481763977L;

	private static final String CSP_NONCE_PLACEHOLDER = "CSP_NONCE_PLACEHOLDER";
	private final String webResourceDirectory; // path to web resource directory

	public HtmlNonceServlet(String webResourceDirectory) {
		this.webResourceDirectory = webResourceDirectory;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String nonce = generateNonce();
		response.setContentType("text/html; charset=UTF-8");
		// Headers are set before any body is written, because once the writer flushes, the
		// response is committed and later header changes have no effect.
		addCspHeaderWithNonce(response, nonce);
		processHtml(response, nonce);
	}

	private void processHtml(HttpServletResponse response, String nonce) throws IOException {
		Path indexPath = Paths.get(webResourceDirectory, "pss-web", "index.html");
		try (Stream<String> lines = Files.lines(indexPath)) {
			Iterator<String> iterator = lines.iterator();
			while (iterator.hasNext()) {
				String line = iterator.next();
				if (nonce != null && line.contains(CSP_NONCE_PLACEHOLDER)) {
					writeLineWithNonce(response, line, nonce);
				} else {
					response.getWriter().println(line);
				}
			}
		}
		response.getWriter().flush();
	}

	private void addCspHeaderWithNonce(HttpServletResponse response, String nonce) {
		String csp = response.getHeader("Content-Security-Policy");
		if (!StringUtil.isEmpty(csp)) {
			// Only amends a policy already set on the response. For example "style-src 'self'"
			// becomes "style-src 'nonce-X' 'self'", and every occurrence of "style-src " is
			// rewritten.
			csp = csp.replace("style-src ", "style-src 'nonce-" + nonce + "' ");
			response.setHeader("Content-Security-Policy", csp);
		}
	}

	private void writeLineWithNonce(HttpServletResponse response, String line, String nonce) throws IOException {
		String processedLine = line.replace(CSP_NONCE_PLACEHOLDER, nonce);
		response.getWriter().println(processedLine);
	}

	private String generateNonce() {
		// 16 bytes encode to a 24-character Base64 string ending in "==".
		byte[] nonceBytes = StringUtil.generateSecureRandomBytes(16); // 16 bytes of random data
		return Base64.getEncoder().encodeToString(nonceBytes);
	}
}
