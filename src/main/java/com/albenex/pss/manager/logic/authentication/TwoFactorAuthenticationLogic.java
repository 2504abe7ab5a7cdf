/*
 * Manages the manager's two-factor login: it issues Base32 TOTP secrets, checks six-digit codes,
 * and sends login-by-email links. Code checks derive an HMAC-SHA1 one-time password for the
 * current and previous 30-second step. They record the last accepted step in the user's stats so a
 * code cannot be reused at login. Repeated login failures lead to exponential throttling and
 * periodic lockout. The email side renders cached FreeMarker templates for subject and body,
 * stores a TemporaryAccessUrl and sends it through the notification email service. initialise must
 * run before keys can be generated, and a config listener rebuilds the template cache whenever the
 * login-by-email settings change.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.notification.MessageService;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.monitor.TwoFactorAuthenticationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.auth.LoginEmailSession;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpCookies;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Template;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Handles TFA credentials for logging into the manager.
 */
public class TwoFactorAuthenticationLogic extends BaseLogic {

	/**
	 * Size passed to KeyGenerator.init, so each generated secret is 256 bits, or 32 bytes, before
	 * Base32 encoding.
	 */
	private static final int KEYGEN_BITSIZE = 256;
	private static final String ALGORITHM_TYPE = "HmacSHA1";

	/**
	 * Taking the truncated HMAC value modulo 1,000,000 keeps codes in 0..999999, which is six
	 * decimal digits.
	 */
	private static final int SIX_LENGTH_PASS_MOD = 1000000;
	/**
	 * Length of one TOTP time step in milliseconds. A clock reading of 90,000 ms falls in step 3.
	 */
	private static final int PASS_REFRESH_TIME = 30000;
	/**
	 * Sentinel for a failed generation. It cannot clash with a real code, because real codes are
	 * never negative.
	 */
	private static final int INVALID_PASSWORD = -1;
	/**
	 * Sentinel step for "no match". Real steps are currentTimeMillis / 30000, which is never
	 * negative for a clock after the epoch.
	 */
	private static final long NO_MATCHING_TIME_STEP = -1L;

	private static final String TEMPLATE_NAME_SUBJECT = "loginEmail_subject";
	private static final String TEMPLATE_NAME_CONTENT = "loginEmail_content";

	/**
	 * Compiled subject and content templates keyed by template name. Every read and write happens
	 * while holding lock.
	 */
	private final Map<String, Template> emailTemplates;

	/**
	 * Null until initialise succeeds, and set back to null by shutdown.
	 */
	private KeyGenerator keygen;

	/**
	 * Gates generateKey, which returns null while this is false.
	 */
	private boolean enabled;

	private final Object lock = new Object();

	private final PssServerListener.ConfigChangeListener listener;

	private static final Log LOG = Log.makeLog();

	public TwoFactorAuthenticationLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);

		emailTemplates = new HashMap<>();

		// Rebuilds the templates only when the change set flags the login-by-email settings, so
		// other config changes leave the cache alone.
		listener = changes -> {
			if (changes.loginByEmailSettingsChanged) {
				rebuildCaches();
			}
		};

		// Registered at construction and removed in shutdown, so a failed initialise also stops
		// template rebuilds.
		listeners.addServerListener(listener);
	}

	public void initialise() {
		try {
			// HmacSHA1 here matches the Mac algorithm used in generatePassword, so the generated
			// keys suit that Mac.
			keygen = KeyGenerator.getInstance(ALGORITHM_TYPE);
			keygen.init(KEYGEN_BITSIZE);
			enabled = true;

			rebuildCaches();

		} catch (NoSuchAlgorithmException e) {
			raiseSystemWarning(Warning.WarningCode.TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL,
			        UiBundle.Key.TwoFactorAuthenticationWarningCreateKeyGenTitle,
			        UiBundle.Key.TwoFactorAuthenticationWarningCreateKeyGenDescription);

			// Disables key generation and detaches the listener after the warning, so later
			// generateKey calls return null.
			shutdown();
		}
	}

	public void shutdown() {
		enabled = false;
		keygen = null;

		listeners.removeServerListener(listener);
	}

	public void rebuildCaches() {
		// The clear and refill happen under lock, so renderTemplate never sees a half-rebuilt map
		// from a concurrent rebuild.
		synchronized (lock) {
			LOG.info("Rebuilding cache");
			emailTemplates.clear();

			LoginByEmailSettings settings = logic.getSettings().getLoginByEmailSettings();
			// With no settings the map stays empty, and renderTemplate then returns its
			// placeholder text.
			if (settings != null) {
				try {
					createTemplate(settings);
				} catch (Exception e) {
					// Failures are only logged. If the content template fails to compile, the
					// subject template may still be present.
					LOG.error(e, "Error building email templates");
				}
			}
		}
	}

	public Key generateKey() {
		if (enabled) {
			return keygen.generateKey();
		}
		return null;
	}

	public String generateSecretKey() {
		Key key = generateKey();
		if (key == null) {
			return null;
		}

		// A 32-byte key encodes to 52 Base32 characters plus 4 '=' padding characters, and the
		// padding is removed next.
		String keyStr = new Base32().encodeToString(key.getEncoded());

		return StringUtil.stripFromEnd(keyStr, '=');
	}

	public String generateUserLabel(String label) {
		// The URI ends at "secret=" with no value, so the secret must be appended to the returned
		// string.
		return String.format("otpauth://totp/%s?secret=", label);
	}

	/**
	 * Decodes the twoFactorAuthenticationKey and generates the six digit password for the given counter.
	 * 
	 * @return the generated password, or INVALID_PASSWORD if it could not be generated
	 */
	private int generatePassword(String twoFactorAuthenticationKey, long counter) {
		// 1. decode the key
		byte[] encodedauthpass = new Base32().decode(twoFactorAuthenticationKey);
		// Decoding uses the same Base32 alphabet that generateSecretKey produced, without its
		// padding.
		Key key = new SecretKeySpec(encodedauthpass, ALGORITHM_TYPE);

		// 2. generate a valid password (the one the key holder is supposed to know at
		// this
		// time)
		Mac mac;
		try {
			mac = Mac.getInstance(ALGORITHM_TYPE);
			mac.init(key);
		} catch (NoSuchAlgorithmException e) {
			raiseSystemWarning(Warning.WarningCode.TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL, UiBundle.Key.TwoFactorAuthenticationWarningTimedPasswordTitle,
			        UiBundle.Key.TwoFactorAuthenticationWarningTimedPasswordDescription);

			return INVALID_PASSWORD;
		} catch (InvalidKeyException e) {
			raiseSystemWarning(Warning.WarningCode.TWO_FACTOR_AUTHENTICATION_GENERATION_FAIL, UiBundle.Key.TwoFactorAuthenticationWarningTimedPasswordTitle,
			        UiBundle.Key.TwoFactorAuthenticationWarningTimedPasswordDescription);

			return INVALID_PASSWORD;
		}

		// The 8-byte buffer holds the big-endian counter as the HMAC message, and it is reused
		// below to assemble the truncated integer.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(0, counter);
		byte[] hmac = mac.doFinal(buffer.array());

		// Dynamic truncation from RFC 4226: the low 4 bits of the last byte give an offset of
		// 0..15. SHA-1 HMACs are 20 bytes, so reading offset..offset+3 stays in range.
		int offset = hmac[hmac.length - 1] & 0xf;

		for (int i = 0; i < 4; i++) {
			// Overwrites only the first four buffer bytes, so getInt(0) reads those four HMAC
			// bytes as a big-endian int.
			buffer.put(i, hmac[i + offset]);
		}

		// Masking clears the sign bit so the modulo is non-negative. For example, 0x7FFFFFFF %
		// 1000000 = 483647.
		return (buffer.getInt(0) & 0x7fffffff) % SIX_LENGTH_PASS_MOD;
	}

	/**
	 * Validate step in the login process.
	 *
	 * If TFA applies to the user, the given TFA code must be present and valid. Otherwise, if TFA is
	 * mandatory for the user, the result is marked with a special login mode.
	 *
	 * @param credentials an AuthenticateCredentials object
	 * @param result an AuthenticateResult object
	 */
	public void loginValidate(AuthenticateCredentials credentials, AuthenticateResult result) throws PssLoginException {
	  	// Some login methods bypass TFA entirely, so no code is demanded or validated for them.
	  	if(credentials.getLoginMethodSkipsTfa()) {
            return;
        }

		LoginByEmailSettings settings = logic.getSettings().getLoginByEmailSettings();

		if (shouldValidateTfaForUserLogin(result.getPssUser())) {
			if (StringUtil.isEmpty(credentials.getTfaCode())) {
				throw new PssLoginException(ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_REQUIRED, "Two factor authentication is required: " + credentials);
			}

	  		// validateCode throws on a bad, reused or throttled code, so the lines below run only
	  		// after a successful check.
	  		validateCode(result.getPssUser().getTwoFactorAuthenticationKey(), credentials.getTfaCode(), result.getPssUser());

            // The result is flagged as logged in with TFA only when the login-by-email type is
            // DISABLED; otherwise the flag is left unchanged.
            if (settings.type == TwoFactorAuthenticationType.DISABLED) {
				result.setLoggedInWithTfa(true);
			}

		} else if (getTwoFactorAuthenticationTypeForUser(result.getPssUser()) == RoleTwoFactorAuthenticationType.MANDATORY) {
			// Reached when TFA is mandatory for the user but no key is set. sendLoginEmail checks
			// for this same mode value.
			result.addSpecialLoginMode(1);
		}
	}

	/**
	 * <p>
	 * Checks that the given TFA Code is valid for a user logging in. Failures are throttled and users
	 * can be locked.
	 * </p>
	 * @param tfaKey
	 * @param tfaCode
	 * @param user
	 */
	public void validateCode(String tfaKey, String tfaCode, PssUserOrGroup user) throws PssLoginException {
		// Login path: failures count toward throttling and lockout, and a code already used for
		// this step or an earlier one is refused.
		validateCode(tfaKey, tfaCode, user, true);
	}

	/**
	 * <p>
	 * Checks that the given TFA Code is valid for new TFA user being set up.
	 *
	 * <p>
	 * No amount of failures will cause the user to be locked or throttled.
	 * </p>
	 * @param tfaKey
	 * @param tfaCode
	 * @param user
	 */
	public void validateSetupCode(String tfaKey, String tfaCode, PssUserOrGroup user) throws PssLoginException {
		// Setup path: wrong codes still throw, but no failures are recorded and a previously used
		// code is accepted.
		validateCode(tfaKey, tfaCode, user, false);
	}

	/**
	 * Validates the given TFA code, commiting the usage if successful. If the code is reused by the
	 * same user during the login flow, it is rejected. It's permitted to reuse a code during setup.
	 * @param user user associated with the TFA
	 * @param tfaKey TFA secret key
	 * @param tfaCode user provided TFA code.
	 * @param isLogin true if this is a login attempt check
	 */
	private void validateCode(String tfaKey, String tfaCode, PssUserOrGroup user, boolean isLogin) throws PssLoginException {
		// check the credentials of authentication
		try (PssHibernateThreadContext ctxt = getContext()) {
			// getOrCreate guarantees a stats row exists, so the throttle and last-used-step checks
			// below never see null stats.
			PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(user);
			// Throttling is checked before the code is evaluated, so a correct code still fails
			// while the throttle is in force.
			if (isLogin && stats.isTfaThrottled()) {
				// Commits before throwing, so a newly created stats row is persisted even though
				// the login fails.
				ctxt.commit();
				LOG.warn("Two factor authentication is throttled for %s until %s",
						user.getUsername(), stats.getTfaThrottledUntilDate());
				throw new PssLoginException(ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_THROTTLED,
						"Two factor authentication is throttled: " + user.getUsername());
			}

			// Accepts the current and previous time step, in that priority order
			long matchedTimeStep = findMatchingTimeStep(tfaKey, tfaCode);
			Long lastUsedTimeStep = stats.getLastUsedTfaTimeStep();
			// A match counts as reused when its step is at or before the last accepted step. If
			// step 100 was used, a later code matching step 99 or 100 is refused at login.
			boolean reusedCode = matchedTimeStep != NO_MATCHING_TIME_STEP && lastUsedTimeStep != null && matchedTimeStep <= lastUsedTimeStep;
			if (matchedTimeStep == NO_MATCHING_TIME_STEP || (isLogin && reusedCode)) {
			 	if (reusedCode) {
					LOG.warn("Rejected reused two factor authentication code for %s", user.getUsername());
				}
				if (isLogin) {
					registerFailedAttempt(ctxt, stats, user);
				}
				// Committing before the exception persists the incremented failure count and any
				// throttle or lock.
				ctxt.commit();
				throw new PssLoginException(ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED,
						"Two factor authentication has failed: " + user.getUsername());
			} else {
				if (isLogin) {
					// One success clears the sequential-failure count, which restarts both the
					// throttle and lockout thresholds.
					stats.resetTfaFailures();
				}
				if (!reusedCode) {
					// Records the accepted step so the same code cannot be replayed. A reused code
					// at setup leaves the stored step unchanged.
					stats.setLastUsedTfaTimeStep(matchedTimeStep);
				}
			}

			ctxt.db.pssUserStats.saveStats(stats);
			ctxt.commit();
		}
	}

	private long findMatchingTimeStep(String tfaKey, String tfaCode) {
		int code;
		try {
			// Parsing to int makes "012345" equal 12345. Signs and other non-digit text either
			// fail here or are rejected by the range check.
			code = Integer.parseInt(tfaCode);
		} catch (NumberFormatException e) {
			return NO_MATCHING_TIME_STEP;
		}
		if (code < 0 || code >= SIX_LENGTH_PASS_MOD) {
			return NO_MATCHING_TIME_STEP;
		}
		long currentTimeStep = DateUtil.currentTimeMillis() / PASS_REFRESH_TIME;
		// The current step is tried first, then the previous one, so a code entered up to one step
		// late is still accepted.
		if (codesEqual(code, generatePassword(tfaKey, currentTimeStep))) {
			return currentTimeStep;
		}
		if (codesEqual(code, generatePassword(tfaKey, currentTimeStep - 1))) {
			return currentTimeStep - 1;
		}
		return NO_MATCHING_TIME_STEP;
	}

	/**
	 * Compares the given code against an expected value in constant time once the method proceeds into
	 * the digest. Note: This does not quite achieve constant time as we are returning early if
	 * generated password is invalid. This is secure because the password is completely predictable
	 * anyway.
	 */
	private static boolean codesEqual(int code, int expected) {
		// A failed generation never equals any input, even though the input is non-negative and
		// could not match -1 anyway.
		if (expected == INVALID_PASSWORD) {
			return false;
		}

		// Both ints become 4-byte big-endian arrays so MessageDigest.isEqual can compare them
		// without an early exit on the first differing byte.
		return MessageDigest.isEqual(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(code).array(),
				ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(expected).array());
	}

	/**
	 * Computes the delay (in ms) before the next TFA attempt is allowed, using exponential backoff.
	 * Formula: min(baseDelayMs * 2^throttledFailures, maxDelayMs).
	 */
	static long computeThrottleDelayMs(int throttledFailures, long baseDelayMs, long maxDelayMs) {
		// Uses floating-point pow, and the min caps the result. With a 2000 ms base, a 60000 ms
		// cap and 3 throttled failures, the delay is min(60000, 16000) = 16000 ms.
		return (long) Math.min(maxDelayMs, baseDelayMs * Math.pow(2, throttledFailures));
	}

	private void registerFailedAttempt(PssHibernateThreadContext ctxt, PssUserStats stats, PssUserOrGroup user) {
		// The returned value is the new sequential failure count, which both the throttle and
		// lockout rules read.
		int failures = stats.increaseSequentialFailedTfa();

		registerTfaThrottle(stats, user, failures);
		registerTfaLockout(stats, user, failures);
		// Saved here and saved again by the caller's commit path, so both throttle and lock
		// survive the exception that follows.
		ctxt.db.pssUserStats.saveStats(stats);
	}

	private void registerTfaLockout(PssUserStats stats, PssUserOrGroup user, int failures) {
		// check if current number of sequential failed tfa requires locking the user out
		PasswordComplexity complexity = logic.passwordComplexityLogic().getPasswordComplexity(logic.userAndGroupLogic().getSubject(user));
		int maxFailures = complexity.getMaxSequentialFailedLogins();

		// The modulo locks on every multiple of the maximum: with a maximum of 5, failures 5, 10,
		// 15 each lock. A maximum of 0 disables locking and avoids division by zero.
		if (user.isEnabled() && maxFailures != 0 && failures % maxFailures == 0 && logic.userAndGroupLogic().isLockable(user)) {
			LOG.warn("Two factor authentication has been locked due to too many failed attempts for user %s", user.getUsername());
			// The autolock timeout is treated as minutes. A value of 15 gives a lock until now
			// plus 900,000 ms.
			stats.lockUntil(new Date(DateUtil.currentTimeMillis() + complexity.getLoginAutolockTimeout() * 60000L));
		}
	}

	private void registerTfaThrottle(PssUserStats stats, PssUserOrGroup user, int failures) {
		InitSettings initSettings = logic.getInitSettings();
		int freeAttempts = initSettings.getTfaThrottleFreeAttempts();
		// The first freeAttempts - 1 failures are free. With freeAttempts = 3, failure 3 gets the
		// base delay, failure 4 double it, and so on.
		if (failures < freeAttempts) {
			return;
		}
		// Settings are in seconds and converted to milliseconds before the backoff calculation.
		long delayMs = computeThrottleDelayMs(failures - freeAttempts,
				initSettings.getTfaThrottleBaseDelaySeconds() * 1000L,
				initSettings.getTfaThrottleMaxDelaySeconds() * 1000L);
		stats.throttleTfaUntil(new Date(DateUtil.currentTimeMillis() + delayMs));
		LOG.warn("Two factor authentication throttled for %s for %d ms after %d consecutive failures",
				user.getUsername(), delayMs, failures);
	}

	public boolean shouldValidateTfaForUserLogin(PssUserOrGroup user) {
		// TFA is checked only when policy allows it and the user already has a key. A mandatory
		// user without a key falls through to the special login mode in loginValidate.
		return getTwoFactorAuthenticationTypeForUser(user) != RoleTwoFactorAuthenticationType.DISABLED
				&& user.hasTwoFactorAuthenticationKey();
	}

	/**
	 * Returns true if the given user is allowed to disable TFA for themselves. If TFA is mandatory
	 * then a user is not allowed to disable it. If TFA is totally disabled, it doesn't matter.
	 */
	public boolean canUserDisableTfa(PssUserOrGroup user) {
		// DISABLED also yields false here, so only an OPTIONAL policy allows turning TFA off.
		return getTwoFactorAuthenticationTypeForUser(user) == RoleTwoFactorAuthenticationType.OPTIONAL;
	}

	public boolean canUserViewTfaDetails(PssUserOrGroup user) {
		return getTwoFactorAuthenticationTypeForUser(user) != RoleTwoFactorAuthenticationType.DISABLED;
	}

	/**
	 * Returns true if the given user is allowed to set their TFA key. Setting TFA for the first time
	 * and changing the key are not distinguished.
	 */
	public boolean canUserSetTfaKey(PssUserOrGroup user) {
		return canUserViewTfaDetails(user);
	}

	/**
	 * Returns what type of enforcement should be applied to the ability to enable/disable two-factor
	 * authentication for the given user.
	 */
	private RoleTwoFactorAuthenticationType getTwoFactorAuthenticationTypeForUser(PssUserOrGroup user) {

		// If user does not exist, it is not available to be configured
		if (user == null) {
			return RoleTwoFactorAuthenticationType.DISABLED;
		}

		// The global setting decides first, and per-role evaluation happens only for PER_ROLE.
		TwoFactorAuthenticationType twoFactorAuthenticationType = getSettings().getTwoFactorAuthenticationType();

		switch (twoFactorAuthenticationType) {
		case DISABLED:
			return RoleTwoFactorAuthenticationType.DISABLED;

		case MANDATORY:
			// Admins are always downgraded from MANDATORY to OPTIONAL, under the global setting
			// and under per-role settings alike.
			if (logic.userAndGroupLogic().isAdmin(user)) {
				return RoleTwoFactorAuthenticationType.OPTIONAL;
			}
			return RoleTwoFactorAuthenticationType.MANDATORY;

		case PER_ROLE:
			Collection<PssRole> roles = logic.userAndGroupLogic().getRolesForUser(user);
			// Admin status comes from the combined roles, so one admin role makes a MANDATORY role
			// count as OPTIONAL.
			boolean isAdmin = PssSubject.fromRoles(roles).isAdmin();

			// Our return value will be equal to the highest level specified by the roles
			RoleTwoFactorAuthenticationType result = RoleTwoFactorAuthenticationType.DISABLED;

			for (PssRole role : roles) {
				if (role.getTwoFactorAuthenticationType() == RoleTwoFactorAuthenticationType.MANDATORY) {
					if (isAdmin) {
						return RoleTwoFactorAuthenticationType.OPTIONAL;
					}

					// Immediately return - MANDATORY supersedes all other roles
					return RoleTwoFactorAuthenticationType.MANDATORY;
				}

				if (role.getTwoFactorAuthenticationType() == RoleTwoFactorAuthenticationType.OPTIONAL) {
					result = RoleTwoFactorAuthenticationType.OPTIONAL;
				}
			}

			// With no roles, or only DISABLED roles, this stays DISABLED.
			return result;

		default:
			// Thrown as an Error rather than an exception, so callers catching exceptions do not
			// absorb a new, unhandled enum value.
			throw new Error("Unknown TwoFactorAuthenticationType: " + twoFactorAuthenticationType);
		}
	}

	protected void raiseSystemWarning(Warning.WarningCode warningCode, UiBundle.Key title, UiBundle.Key description) {
		// Title and description are formatted with the server bundle for the log, while the
		// warning itself keeps the raw keys.
		LOG.error("raiseSystemWarning: %s, %s, %s", warningCode, logic.getServerBundle().formatString(title), logic.getServerBundle().formatString(description));

		com.albenex.pss.manager.model.monitor.TwoFactorAuthenticationWarning failure = new TwoFactorAuthenticationWarning(warningCode, title, description);
		logic.addWarning(failure);
	}

	public boolean sendEmail(String emailAddress, AuthenticateResult result, String requestedUrl, String loginUrlCode) {

		// Any Throwable, including template and URL failures, is logged and reported to the caller
		// as false rather than thrown.
		try {
			LoginByEmailSettings settings = logic.getSettings().getLoginByEmailSettings();
			// The access URL is created and saved before the null-address check below.
			TemporaryAccessUrl temporaryAccessUrl = createTemporaryAccessUrl(settings, emailAddress, result, requestedUrl, loginUrlCode);

			MessageService emailService = getEmailService();

			if (emailAddress == null) {
				return false;
			}

			LOG.info("Sending %s email for %s", "login", emailAddress);
			// The expiry minutes passed to the template are the same value used for the access
			// URL's expiry.
			NotificationMessage message = createNotificationMessage(emailAddress, getLoginUrlForEmail(temporaryAccessUrl), settings.expiryTimeMinutes);
			emailService.send(message);
			return true;
		} catch (Throwable e) {
			LOG.error(e, "There was an error sending an email to %s", emailAddress);
		}
		return false;
	}

	public String getLoginUrlForEmail(TemporaryAccessUrl temporaryAccessUrl) {
		// The link path is the random path generated for the access URL, placed under /access/ on
		// the server URI.
		return getLogic().getWebServerController().getServerUri("/access/" + temporaryAccessUrl.getUrlPath());
	}

	TemporaryAccessUrl createTemporaryAccessUrl(LoginByEmailSettings settings, String emailAddress, AuthenticateResult result, String requestedUrl, String loginUrlCode) {
		// Expiry is now plus the configured minutes. For example, 15 minutes sets the expiry 900
		// seconds ahead.
		Instant expires = Instant.now().plus(settings.expiryTimeMinutes, ChronoUnit.MINUTES);
		TemporaryAccessUrl accessUrl = new TemporaryAccessUrl();
		accessUrl.setRecipientEmail(emailAddress);
		accessUrl.setType(TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL);
		accessUrl.setExpiryDate(Date.from(expires));
		accessUrl.setUser(result.getPssUser());
		accessUrl.createPath(30);
		// The password and TFA flags are copied from the result, so buildAuthenticateResult can
		// restore them when the link is used.
		accessUrl.setLoggedInWithPassword(result.getLoggedInWithPassword());
		accessUrl.setLoggedInWithTfa(result.isLoggedInWithTfa());
		// The requested URL is kept in the text field and the login code in the title field.
		accessUrl.setText(requestedUrl);
		accessUrl.setTitle(loginUrlCode);

		return saveAndLogTemporaryAccessUrl(result.getPssUser().getUsername(), accessUrl);
	}

	TemporaryAccessUrl saveAndLogTemporaryAccessUrl(String username, TemporaryAccessUrl accessUrl) {
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			// The audit text uses a SHORT date format, so it shows only the expiry date and not
			// the time.
			String expiryStr = DateFormat.getDateInstance(DateFormat.SHORT).format(accessUrl.getExpiryDate());
			AuditEntry entry = AuditLog.event(null, AuditEntry.EventType.LOGIN_BY_EMAIL, "Create " + accessUrl.getType() + " url for " + username + ": expires " + expiryStr);
			logic.log(entry);
			ctxt.db.temporaryAccessUrls.save(accessUrl);
			ctxt.commit();
		}
		return accessUrl;
	}

	private MessageService getEmailService() throws NotificationException {
		MessageService emailService = logic.notificationLogic().getEmailService();
		if (emailService == null) {
			LOG.error("The email service is offline");
			// Throwing here means sendEmail logs the error and returns false, so no message is
			// attempted.
			throw new NotificationException("Email service is offline", NotificationException.NotificationFailureCause.SERVER_ERROR);
		}
		return emailService;
	}

	private NotificationMessage createNotificationMessage(String emailAddress, String loginUrl, long expirationTime) throws Throwable {
		NotificationMessage message = new NotificationMessage();
		message.setTo(emailAddress);

		Map<String, Object> model = new HashMap<>();
		model.put("siteName", Brand.getProductName());
		model.put("siteUrl", getLogic().getWebServerController().getServerUri("/"));
		URL url = URI.create(getLogic().getWebServerController().getServerUri("/")).toURL();
		// siteHost is the host part of the server's root URI, for templates that need just the
		// host name.
		model.put("siteHost", url.getHost());
		model.put("loginUrl", loginUrl);
		model.put("expirationTime", expirationTime);

		message.setSubject(renderTemplate(TEMPLATE_NAME_SUBJECT, model));
		message.setContent(renderTemplate(TEMPLATE_NAME_CONTENT, model));

		return message;
	}

	private String renderTemplate(String name, Map<String, Object> model) throws Throwable {
		Template template;
		synchronized (lock) {
			// Only the lookup is done under lock. Rendering happens outside it, using the Template
			// fetched here.
			template = emailTemplates.get(name);
		}
		try {
			if (template != null) {
				try (StringWriter writer = new StringWriter();) {
					template.process(model, writer);
					return writer.toString();
				}
			}
		} catch (Throwable e) {
			LOG.error(e, "Error processing email template");
			throw e;
		}
		// A missing template does not fail the email; the message instead carries this placeholder
		// text.
		return "[no template for " + name + "]";
	}

	private void createTemplate(LoginByEmailSettings loginByEmailSettings) throws IOException {
		StringTemplateLoader loader = new StringTemplateLoader();
		// Both templates are registered in one loader before either is compiled.
		loader.putTemplate(TEMPLATE_NAME_SUBJECT, loginByEmailSettings.subjectTemplate);
		loader.putTemplate(TEMPLATE_NAME_CONTENT, loginByEmailSettings.contentTemplate);
		emailTemplates.put(TEMPLATE_NAME_SUBJECT, TemplateUtil.createTemplate(loader, TEMPLATE_NAME_SUBJECT));
		emailTemplates.put(TEMPLATE_NAME_CONTENT, TemplateUtil.createTemplate(loader, TEMPLATE_NAME_CONTENT));
	}

	public void sendLoginEmail(AuthenticateResult result, String requestedUrl, String loginUrlCode, String originUrl, boolean hasCustomUrlPrefix,
			UiBundle.Accessor uiBundle) throws PssLoginException {

		// Users without login-by-email return silently, leaving the result unchanged.
		if (!isLoginByEmailEnabledForUser(result.getPssUser())) {
			return;
		}

		// TFA setup is pending, so only flag login by email instead of sending the email now
		if (result.getSpecialLoginMode() == 1) {
			result.addSpecialLoginMode(64);
			return;
		}

		// The origin check runs before any stored link is deleted, so a rejected origin leaves an
		// earlier link in place.
		checkValidUrlRequest(originUrl, hasCustomUrlPrefix, uiBundle);

		// Removes the user's existing login-by-email link, if one is found, before a new one is
		// created and sent.
		cleanObsoleteLoginEmailLink(result.getPssUser());

		String email = result.getPssUser().getEmail();
		if (sendEmail(email, result, requestedUrl, loginUrlCode)
		) {
			// When the send succeeds, the result waits for the link to be confirmed instead of
			// completing the login.
			result.setWaitingLoginConfirmation(true);
		} else {
			throw new PssLoginException(ServerConnectionException.ConErr.NO_LOGIN_EMAIL,"The email could not be sent to: " + (email == null ? "(no email)" : email));
		}
	}

	public AuthenticateResult buildAuthenticateResult(PssHibernateThreadContext ctxt, TemporaryAccessUrl accessUrl) {
		AuditUser auditUser = ctxt.db.auditUsers.findOrCreateForEmail(accessUrl.getRecipientEmail());
		// The user is loaded again by id in this context rather than taken from the stored URL
		// object.
		PssUserOrGroup user = ctxt.db.pssUsersAndGroups.getById(accessUrl.getUser().getId(), true);
		AuthenticateResult result = new AuthenticateResult(auditUser, user, accessUrl.isLoggedInWithPassword());
		result.setLoggedInWithTfa(accessUrl.isLoggedInWithTfa());
		result.setWaitingLoginConfirmation(true);
		return result;
	}

	public String initialiseLoginEmailCookie(HttpServletRequest request, HttpServletResponse response) {
		// Creates a 24-character code from a 36-character lowercase alphanumeric alphabet.
		String loginUrlCode = PssStringUtil.createRandomKey("0123456789abcdefghijklmnopqrstuvwxyz", 24);

		// Converts the link expiry minutes to seconds, so 15 gives 900. toIntExact throws if the
		// seconds do not fit in an int.
		int maxAge = Math.toIntExact(Duration.ofMinutes(logic.getSettings().getLoginByEmailSettings().expiryTimeMinutes).getSeconds());
		HttpCookies.setOrUpdateCookie(request, response, "loginUrlCode", loginUrlCode,
				request.isSecure(), true, logic.getInitSettings().getWebHttpSameSiteCookies(),
				maxAge);
		// The same code is kept in the cookie and the session, and it is also returned to the
		// caller.
		LoginEmailSession.initialise(request, loginUrlCode);
		return loginUrlCode;
	}

	private void cleanObsoleteLoginEmailLink(PssUserOrGroup user) {
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.findByUserAndType(user, TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL);
			if (null != accessUrl) {
				ctxt.db.temporaryAccessUrls.delete(accessUrl);
			}
			ctxt.commit();
		}
	}

	public boolean isLoginByEmailEnabledForUser(PssUserOrGroup user) {
		if (user == null) {
			return false;
		}

		// This switch reads the login-by-email type, which is separate from the TFA type used in
		// getTwoFactorAuthenticationTypeForUser.
		TwoFactorAuthenticationType twoFactorAuthenticationType = getSettings().getLoginByEmailSettings().type;

		switch (twoFactorAuthenticationType) {
		case DISABLED:
			return false;

		case MANDATORY:
			return true;

		case PER_ROLE:
			Collection<PssRole> roles = logic.userAndGroupLogic().getRolesForUser(user);

			// PER_ROLE enables login-by-email if any one role requires it.
			for (PssRole role : roles) {
				if (role.isRequiresLoginByEmail()) {
					return true;
				}
			}

			return false;

		default:
			throw new Error("Unknown TwoFactorAuthenticationType: " + twoFactorAuthenticationType);
		}
	}

	public void checkValidUrlRequest(String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
		PublicAddressConfig webPublicAddress = logic.getSettings().vdsSettings().getWebServerConfig().getWebPublicAddress();
		// Login by email needs both a configured public address and an origin, otherwise it is
		// refused with the no-public-address message.
		if (webPublicAddress == null || StringUtil.isEmpty(originUrl)) {
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_INVALID_ADDRESS,
					uiBundle.getString(UiBundle.Key.LoginByEmailNoPublicAddress));
		} else if (!hasCustomUrlPrefix && webPublicAddress.parse().host.equalsIgnoreCase(originHost(originUrl))) {
			return;
		} else {
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_INVALID_ADDRESS,
					uiBundle.formatString(UiBundle.Key.LoginByEmailWrongAddress, webPublicAddress.url));
		}
	}

	private static String originHost(String originUrl) {
		try {
			return URI.create(originUrl.trim()).getHost();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
