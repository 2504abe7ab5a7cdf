package com.albenex.pss.manager.model.users.passwords;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.PasswordStorage;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules a password must meet, and the lockout and expiry settings that go with them.
 *
 * <p>There are two rows: the primary rules, which are always in force, and the alternate rules
 * ({@link #isAlternate()}), which apply to users with a role that asks for them while the
 * alternate rules are enabled.
 *
 * <p>Character classes: lower case letters, upper case letters, digits and special characters
 * (anything else). Every class that is "considered" must appear at least once, and at least
 * {@link #getMinTypes()} classes must appear. Times (the change intervals and the temporary
 * password life) are in milliseconds; 0 turns the check off. The autolock timeout is in minutes.
 */
@Entity
@Table(name = "password_complexity")
public class PasswordComplexity extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private boolean alternate;
	private boolean enabled = true;
	private int minLen = 8;
	private int minTypes;
	private boolean considerLowers = true;
	private boolean considerUppers = true;
	private boolean considerDigits = true;
	private boolean considerSpecials;
	private boolean notUsername = true;
	private int maxRepeatedChars;
	private int checkPreviousPasswords;
	private long minPasswordChangeInterval;
	private long maxPasswordChangeInterval;
	private int maxSequentialFailedLogins = 10;
	private int loginAutolockTimeout = 10;
	private long temporaryPasswordLife;
	private boolean disableAdminPasswordExpiry;

	public PasswordComplexity() {
	}

	public PasswordComplexity(boolean alternate) {
		this.alternate = alternate;
		this.enabled = !alternate;
	}

	/** True for the alternate rules, false for the primary ones. */
	public boolean isAlternate() {
		return alternate;
	}

	public void setAlternate(boolean alternate) {
		this.alternate = alternate;
	}

	/**
	 * For the primary rules, true means they are enforced; for the alternate rules, whether they
	 * are available to roles at all.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMinLen() {
		return minLen;
	}

	public void setMinLen(int minLen) {
		this.minLen = minLen;
	}

	/** The least number of character classes a password must contain. */
	public int getMinTypes() {
		return minTypes;
	}

	public void setMinTypes(int minTypes) {
		this.minTypes = minTypes;
	}

	public boolean isConsiderLowers() {
		return considerLowers;
	}

	public void setConsiderLowers(boolean considerLowers) {
		this.considerLowers = considerLowers;
	}

	public boolean isConsiderUppers() {
		return considerUppers;
	}

	public void setConsiderUppers(boolean considerUppers) {
		this.considerUppers = considerUppers;
	}

	public boolean isConsiderDigits() {
		return considerDigits;
	}

	public void setConsiderDigits(boolean considerDigits) {
		this.considerDigits = considerDigits;
	}

	public boolean isConsiderSpecials() {
		return considerSpecials;
	}

	public void setConsiderSpecials(boolean considerSpecials) {
		this.considerSpecials = considerSpecials;
	}

	/** True if the password must not contain the user name. */
	public boolean isNotUsername() {
		return notUsername;
	}

	public void setNotUsername(boolean notUsername) {
		this.notUsername = notUsername;
	}

	/** The most times one character may follow itself; 0 for no limit. */
	public int getMaxRepeatedChars() {
		return maxRepeatedChars;
	}

	public void setMaxRepeatedChars(int maxRepeatedChars) {
		this.maxRepeatedChars = maxRepeatedChars;
	}

	/** How many earlier passwords may not be used again; 0 for no check. */
	public int getCheckPreviousPasswords() {
		return checkPreviousPasswords;
	}

	public void setCheckPreviousPasswords(int checkPreviousPasswords) {
		this.checkPreviousPasswords = checkPreviousPasswords;
	}

	/** How long a password must be kept before it can be changed, in milliseconds; 0 for no limit. */
	public long getMinPasswordChangeInterval() {
		return minPasswordChangeInterval;
	}

	public void setMinPasswordChangeInterval(long minPasswordChangeInterval) {
		this.minPasswordChangeInterval = minPasswordChangeInterval;
	}

	/** How long a password may be used before it must be changed, in milliseconds; 0 for ever. */
	public long getMaxPasswordChangeInterval() {
		return maxPasswordChangeInterval;
	}

	public void setMaxPasswordChangeInterval(long maxPasswordChangeInterval) {
		this.maxPasswordChangeInterval = maxPasswordChangeInterval;
	}

	/** Failed logins in a row after which the account is locked; 0 for no lock. */
	public int getMaxSequentialFailedLogins() {
		return maxSequentialFailedLogins;
	}

	public void setMaxSequentialFailedLogins(int maxSequentialFailedLogins) {
		this.maxSequentialFailedLogins = maxSequentialFailedLogins;
	}

	/** How long a locked account stays locked, in minutes. */
	public int getLoginAutolockTimeout() {
		return loginAutolockTimeout;
	}

	public void setLoginAutolockTimeout(int loginAutolockTimeout) {
		this.loginAutolockTimeout = loginAutolockTimeout;
	}

	/** How long a temporary password can be used, in milliseconds; 0 for ever. */
	public long getTemporaryPasswordLife() {
		return temporaryPasswordLife;
	}

	public void setTemporaryPasswordLife(long temporaryPasswordLife) {
		this.temporaryPasswordLife = temporaryPasswordLife;
	}

	/** True if the passwords of administrators never expire. */
	public boolean getDisableAdminPasswordExpiry() {
		return disableAdminPasswordExpiry;
	}

	public void setDisableAdminPasswordExpiry(boolean disableAdminPasswordExpiry) {
		this.disableAdminPasswordExpiry = disableAdminPasswordExpiry;
	}

	/**
	 * True if the user's password is older than the longest allowed interval. Passwords never
	 * expire when there is no interval, when the rules are not enforced, when the password was
	 * never set, or for administrators when their expiry is turned off.
	 */
	@Transient
	public boolean isPasswordExpired(PssUserOrGroup user, boolean isAdmin) {
		if (!enabled || maxPasswordChangeInterval <= 0 || user == null)
			return false;
		if (isAdmin && disableAdminPasswordExpiry)
			return false;
		Date lastChange = user.getLastPasswordChangeDate();
		if (lastChange == null)
			return false;
		return DateUtil.currentTimeMillis() > lastChange.getTime() + maxPasswordChangeInterval;
	}

	/** The number of character classes marked as required. */
	private int consideredClassCount() {
		return (considerLowers ? 1 : 0) + (considerUppers ? 1 : 0) + (considerDigits ? 1 : 0) + (considerSpecials ? 1 : 0);
	}

	/**
	 * The rules as texts for the user, in the order they are checked. The texts are in English;
	 * the bundle gives only the locale.
	 */
	public List<String> getRules(UiBundle.Accessor bundle) {
		List<String> rules = new ArrayList<>();
		if (minLen > 0)
			rules.add(String.format("At least %d characters long.", minLen));
		if (considerLowers)
			rules.add("At least one lower case letter (a-z).");
		if (considerUppers)
			rules.add("At least one upper case letter (A-Z).");
		if (considerDigits)
			rules.add("At least one digit (0-9).");
		if (considerSpecials)
			rules.add("At least one special character, such as !, # or %.");
		// Only worth saying when it asks for more kinds than the required ones already give.
		if (Math.min(minTypes, 4) > consideredClassCount())
			rules.add(String.format("Characters of at least %d of these kinds: lower case letters, upper case letters,"
					+ " digits and special characters.", Math.min(minTypes, 4)));
		if (maxRepeatedChars > 0)
			rules.add(String.format("No character repeated more than %d times in a row.", maxRepeatedChars));
		if (notUsername)
			rules.add("Must not contain the user name.");
		if (checkPreviousPasswords > 0)
			rules.add(String.format("Must not be one of the last %d passwords.", checkPreviousPasswords));
		return rules;
	}

	/**
	 * Checks a new password for a user against these rules.
	 *
	 * @param user the user whose password it is, or null for a user not yet made
	 * @param userName the user name to check against when the user is null; may be null
	 * @param password the new password
	 * @param skipMinPasswordAgeCheck true to allow the change however recently the password was
	 *        last changed, as when an administrator or a reset link sets it
	 * @param bundle gives the locale of the texts
	 * @return the report; rules that are not enforced always give a successful report
	 */
	public PasswordValidationReport validate(PssUserOrGroup user, String userName, char[] password,
			boolean skipMinPasswordAgeCheck, UiBundle.Accessor bundle) {
		PasswordValidationReport report = new PasswordValidationReport();
		if (!enabled)
			return report;
		if (password == null)
			password = new char[0];

		if (password.length < minLen)
			report.addFailure(String.format("The password must be at least %d characters long.", minLen));

		boolean hasLower = false, hasUpper = false, hasDigit = false, hasSpecial = false;
		int run = 0;
		int longestRun = 0;
		for (int i = 0; i < password.length; i++) {
			char c = password[i];
			if (Character.isLowerCase(c))
				hasLower = true;
			else if (Character.isUpperCase(c))
				hasUpper = true;
			else if (Character.isDigit(c))
				hasDigit = true;
			else
				hasSpecial = true;
			run = (i > 0 && password[i - 1] == c) ? run + 1 : 1;
			longestRun = Math.max(longestRun, run);
		}
		if (considerLowers && !hasLower)
			report.addFailure("The password must contain a lower case letter.");
		if (considerUppers && !hasUpper)
			report.addFailure("The password must contain an upper case letter.");
		if (considerDigits && !hasDigit)
			report.addFailure("The password must contain a digit.");
		if (considerSpecials && !hasSpecial)
			report.addFailure("The password must contain a special character.");
		int classes = (hasLower ? 1 : 0) + (hasUpper ? 1 : 0) + (hasDigit ? 1 : 0) + (hasSpecial ? 1 : 0);
		if (classes < Math.min(minTypes, 4))
			report.addFailure(String.format("The password must contain characters of at least %d kinds.", Math.min(minTypes, 4)));
		if (maxRepeatedChars > 0 && longestRun > maxRepeatedChars)
			report.addFailure(String.format("No character may be repeated more than %d times in a row.", maxRepeatedChars));

		String name = user != null ? user.getUsername() : userName;
		if (notUsername && name != null && !name.isEmpty()) {
			Locale locale = bundle != null ? bundle.getLocale() : Locale.ROOT;
			if (new String(password).toLowerCase(locale).contains(name.toLowerCase(locale)))
				report.addFailure("The password must not contain the user name.");
		}

		if (user != null) {
			if (checkPreviousPasswords > 0 && isPreviousPassword(user, password))
				report.addFailure(String.format("The password must not be one of the last %d passwords.", checkPreviousPasswords));
			if (!skipMinPasswordAgeCheck && minPasswordChangeInterval > 0 && user.getLastPasswordChangeDate() != null
					&& DateUtil.currentTimeMillis() < user.getLastPasswordChangeDate().getTime() + minPasswordChangeInterval)
				report.addFailure("The password was changed too recently to be changed again.");
		}
		return report;
	}

	private boolean isPreviousPassword(PssUserOrGroup user, char[] password) {
		List<String> hashes = new ArrayList<>(user.getRecentPasswordHashes(checkPreviousPasswords));
		if (user.getPasswordHash() != null && !hashes.contains(user.getPasswordHash()))
			hashes.add(user.getPasswordHash());
		for (String hash : hashes) {
			try {
				if (hash != null && !hash.isEmpty() && PasswordStorage.verifyPassword(password, hash))
					return true;
			} catch (RuntimeException | PasswordStorage.InvalidHashException | PasswordStorage.HashFailedException e) {
				// A hash that cannot be read cannot match.
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "PasswordComplexity[" + (alternate ? "alternate" : "primary") + (enabled ? "" : " disabled") + "]";
	}
}
