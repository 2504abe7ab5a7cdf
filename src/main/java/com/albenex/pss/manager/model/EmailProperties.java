/*
 * Holds outgoing mail settings: an on/off switch, account credentials, a sender and a list of
 * named mail properties, persisted as JSON through the nested user type. of builds an instance
 * from an API object and turns its SMTP fields into property entries. afterGsonDeserialize maps
 * the older enableNotifications field onto enable. getDecryptedPassword decrypts the stored
 * password on demand.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.webserver.api.dto.EmailPropertiesAdto;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;

import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EmailProperties implements Serializable, Cloneable, GsonObjectWithAdvancedSerialization
{
	private static final long serialVersionUID = -4306470219740826690L;

	public boolean enable;

	public String emailUsername;
	// stored encrypted; see getDecryptedPassword
	@JsonRedact
	public String emailPassword;
	public String emailFrom;

	/**
	 * Starts empty, so isSmtpAuthEnabled and appearsToBeConfiguredAndEnabled can be called on a
	 * new instance.
	 */
	public List<EmailProperty> emailProperties = new ArrayList<>();

	public static final String DEFAULT_REPORT_SUBJECT = "${systemName} : ${reportType}";
	public static final String DEFAULT_REPORT_EMAIL = "Hi ${username},\n"
			+ "\n"
			+ "You are receiving this notification because incidents are approaching their scheduled deletion date.\n"
			+ "Please review the incidents listed below and take action if any of them require an extended retention period\n"
			+ "\n"
			+ "${reportData}";

	public static final SelfServiceEmailConfig DEFAULT_REPORT_CONFIG = new SelfServiceEmailConfig(DEFAULT_REPORT_SUBJECT, DEFAULT_REPORT_EMAIL, true);

	/**
	 * Older switch, read only when the stored JSON lacks enable; it takes no part in equals or
	 * hashCode.
	 */
	public boolean enableNotifications;

	public static class EmailPropertiesUserType extends JsonUserType<EmailProperties>
	{

		public EmailPropertiesUserType()
		{
			super(EmailProperties.class);
		}
	}

	/**
	 * Compares every field except enableNotifications, consistent with hashCode.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if(getClass() != obj.getClass())
			return false;

		EmailProperties other = (EmailProperties) obj;

		return this.enable == other.enable
				&& ObjectUtil.areEqual(emailProperties, other.emailProperties)
				&& StringUtil.areEqual(emailUsername, other.emailUsername)
				&& StringUtil.areEqual(emailPassword, other.emailPassword)
				&& StringUtil.areEqual(emailFrom, other.emailFrom);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(enable, emailUsername, emailPassword, emailFrom, emailProperties);
	}

	public static EmailProperties getDefault()
	{
		return new EmailProperties();
	}

	@Override
	public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields)
	{
		upgradeFields(deserializedFields);
	}

	private void upgradeFields(Set<String> deserializedFields)
	{
		// For example, stored JSON with enableNotifications true and no enable gives enable true;
		// once enable is present, the old field is ignored.
		if (!deserializedFields.contains("enable") && deserializedFields.contains("enableNotifications"))
		{
			enable = enableNotifications;
		}
	}

	@Transient
	public static EmailProperties of(EmailPropertiesAdto adto, EmailProperties defaultValue)
	{
		// When a default is given, only its enableNotifications survives in effect, because every
		// other field is overwritten below. If cloning fails, the fresh instance is kept.
		EmailProperties emailProperties = new EmailProperties();

		try
		{
			if (defaultValue != null)
				emailProperties = (EmailProperties) defaultValue.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			// Do nothing
		}

		emailProperties.enable = adto.enable;
		emailProperties.emailUsername = adto.emailUsername;
		emailProperties.emailPassword = adto.emailPassword;
		emailProperties.emailFrom = adto.emailFrom;

		// The API's raw properties come first and the SMTP fields are appended after them.
		// Duplicates are not removed, so a key can appear twice.
		List<EmailProperty> emailPropertyList = new ArrayList<EmailProperty>();
		if (adto.emailProperties != null)
			emailPropertyList.addAll(adto.emailProperties);

		addPropertyToList(emailPropertyList, "mail.smtp.host", adto.smtpHost);
		addPropertyToList(emailPropertyList, "mail.smtp.port", adto.smtpPort);
		addPropertyToList(emailPropertyList, "mail.smtp.auth", adto.smtpAuth);
		addPropertyToList(emailPropertyList, "mail.smtp.starttls.enable", adto.smtpStartTlsEnable);

		// Adds trust for all hosts ("*") only when smtpTrust is set.
		if (adto.smtpTrust)
			addPropertyToList(emailPropertyList, "mail.smtp.ssl.trust", "*");

		emailProperties.emailProperties = emailPropertyList;

		return emailProperties;
	}

	@Transient
	public boolean isSmtpAuthEnabled()
	{
		// True when any entry sets mail.smtp.auth to "true", which is how of writes a true
		// smtpAuth value.
		return emailProperties.stream().anyMatch(x -> StringUtil.areEqual("mail.smtp.auth", x.property) && StringUtil.areEqual("true", x.value));
	}

	@Transient
	private static void addPropertyToList(List<EmailProperty> list, String propertyString, String value)
	{
		// Empty strings add nothing.
		if (StringUtil.isNotEmpty(value))
			list.add(new EmailProperty(propertyString, value));
	}

	@Transient
	private static void addPropertyToList(List<EmailProperty> list, String propertyString, Integer property)
	{
		// Null adds nothing; otherwise the number is stored as text, so port 587 becomes "587".
		if (property != null)
			list.add(new EmailProperty(propertyString, property.toString()));
	}

	@Transient
	private static void addPropertyToList(List<EmailProperty> list, String propertyString, Boolean property)
	{
		// Null adds nothing; true is stored as "true".
		if (property != null)
			list.add(new EmailProperty(propertyString, property.toString()));
	}

	@Transient
	public boolean appearsToBeConfiguredAndEnabled()
	{
		// Requires a sender, at least one property and the switch on; it does not check which
		// properties are present.
		return emailFrom != null && !emailProperties.isEmpty() && enable;
	}

	@Transient
	public static String getDecryptedPassword(Logic logic, String emailPassword)
			throws ScrambleKeyMissingException,
			KeyInvalidException, DecryptionFailureException,
			EncryptionKeyException
	{
		// Empty or null input returns null without touching the encryptor. Otherwise the
		// certificate logic's encryptor decrypts the value passed in, not this instance's field.
		return StringUtil.isNotEmpty(emailPassword)
				? logic.certificateLogic().getEncryptor().decrypt(emailPassword)
				: null;
	}
}
