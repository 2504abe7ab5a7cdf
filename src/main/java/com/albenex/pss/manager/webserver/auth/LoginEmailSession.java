/*
 * Keeps the state of a login-by-email flow in the HTTP session. initialise stores a pending code,
 * and retainPendingLogin gives it an expiry and may lengthen the session timeout so the session
 * outlives it. hasPendingLogin requires that unexpired code to match the loginUrlCode cookie.
 * verifyLink checks a temporary access URL and its secret against that state and records the URL's
 * id, which isVerified later checks again. clear removes all of this and restores any saved
 * timeout.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.util.http.HttpCookies;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Date;

public final class LoginEmailSession {
  /**
   * The keys are prefixed with the class name so they cannot collide with other session
   * attributes.
   */
  private static final String PENDING_CODE = LoginEmailSession.class.getName() + ".pendingCode";
  private static final String VERIFIED_URL_ID = LoginEmailSession.class.getName() + ".verifiedUrlId";
  private static final String PENDING_EXPIRY = LoginEmailSession.class.getName() + ".pendingExpiry";
  private static final String ORIGINAL_TIMEOUT = LoginEmailSession.class.getName() + ".originalTimeout";

  private LoginEmailSession() {
  }

  public static void initialise(HttpServletRequest request, String code) {
    // Clearing first drops any earlier verification and expiry and restores the timeout, so a new
    // code never inherits old state. Because no expiry is set here, hasPendingLogin stays false
    // until retainPendingLogin is called.
    clear(request);
    final HttpSession session = request.getSession();
    session.setAttribute(PENDING_CODE, code);
  }

  public static void retainPendingLogin(HttpServletRequest request, long expiryTimeMinutes) {
    // For example, 15 minutes gives 900 seconds. toIntExact throws ArithmeticException if the
    // seconds overflow an int.
    final int lifetimeSeconds = Math.toIntExact(Duration.ofMinutes(expiryTimeMinutes).getSeconds());
    if (lifetimeSeconds <= 0) {
      throw new IllegalArgumentException("Email login lifetime must be positive");
    }
    final HttpSession session = request.getSession(false);
    if (session == null || !(session.getAttribute(PENDING_CODE) instanceof String)) {
      throw new IllegalStateException("No pending email login session");
    }

    session.setAttribute(PENDING_EXPIRY, System.currentTimeMillis() + (lifetimeSeconds * 1000L));
    final Object visit = session.getAttribute("VISIT");
    // A session whose PssVisit already allows logged-in access keeps its own timeout.
    if (visit instanceof PssVisit && ((PssVisit) visit).allowLoggedInAccess()) {
      return;
    }
    final int timeout = session.getMaxInactiveInterval();
    // Only a finite timeout shorter than the lifetime is raised, so 600 s with a 900 s lifetime
    // becomes 900 s. The first original value is kept across repeated calls, so clear restores it
    // rather than an already-raised value.
    if (timeout > 0 && timeout < lifetimeSeconds) {
      if (session.getAttribute(ORIGINAL_TIMEOUT) == null) {
        session.setAttribute(ORIGINAL_TIMEOUT, timeout);
      }
      session.setMaxInactiveInterval(lifetimeSeconds);
    }
  }

  public static boolean hasPendingLogin(HttpServletRequest request) {
    final HttpSession session = request.getSession(false);
    final Cookie cookie = HttpCookies.findCookie(request, "loginUrlCode");
    return session != null
        && session.getAttribute(PENDING_EXPIRY) instanceof Long
        && ((Long) session.getAttribute(PENDING_EXPIRY)) > System.currentTimeMillis()
        && session.getAttribute(PENDING_CODE) instanceof String
        && cookie != null
        && secretsMatch((String) session.getAttribute(PENDING_CODE), cookie.getValue());
  }

  public static boolean verifyLink(HttpServletRequest request, TemporaryAccessUrl accessUrl, String secret) {
    // The URL must be bound to this session, and the secret must be exactly 30 characters and
    // match the URL path; the length check rejects other secrets before any comparison.
    if (!isBoundToSession(request, accessUrl)
        || secret == null
        || secret.length() != 30
        || !secretsMatch(secret, accessUrl.getUrlPath())) {
      return false;
    }
    // The session is non-null here because isBoundToSession succeeded, which requires
    // hasPendingLogin to have found a session.
    request.getSession(false).setAttribute(VERIFIED_URL_ID, accessUrl.getId());
    return true;
  }

  public static boolean isVerified(HttpServletRequest request, TemporaryAccessUrl accessUrl) {
    return isBoundToSession(request, accessUrl)
        && Long.valueOf(accessUrl.getId()).equals(request.getSession(false).getAttribute(VERIFIED_URL_ID));
  }

  public static void clear(HttpServletRequest request) {
    final HttpSession session = request.getSession(false);
    if (session != null) {
      session.removeAttribute(VERIFIED_URL_ID);
      session.removeAttribute(PENDING_CODE);
      session.removeAttribute(PENDING_EXPIRY);
      // This puts back the timeout saved by retainPendingLogin before the saved value is removed.
      if (session.getAttribute(ORIGINAL_TIMEOUT) instanceof Integer) {
        session.setMaxInactiveInterval((Integer) session.getAttribute(ORIGINAL_TIMEOUT));
      }
      session.removeAttribute(ORIGINAL_TIMEOUT);
    }
  }

  private static boolean isBoundToSession(HttpServletRequest request, TemporaryAccessUrl accessUrl) {
    // The URL needs a non-zero id, the login-by-email type and an expiry date still in the future.
    if (accessUrl == null
        || accessUrl.getId() == 0
        || accessUrl.getType() != TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL
        || accessUrl.getExpiryDate() == null
        || !accessUrl.getExpiryDate().after(new Date())) {
      return false;
    }

    final HttpSession session = request.getSession(false);
    return hasPendingLogin(request)
        && session.getAttribute(PENDING_CODE) instanceof String
        && secretsMatch((String) session.getAttribute(PENDING_CODE), accessUrl.getTitle());
  }

  private static boolean secretsMatch(String first, String second) {
    // A null on either side counts as a mismatch. The UTF-8 bytes are compared with
    // MessageDigest.isEqual, whose running time does not depend on where the bytes first differ.
    return first != null
        && second != null
        && MessageDigest.isEqual(
            first.getBytes(StandardCharsets.UTF_8),
            second.getBytes(StandardCharsets.UTF_8));
  }
}
