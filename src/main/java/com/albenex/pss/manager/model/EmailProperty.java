package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One JavaMail property of the e-mail settings, such as "mail.smtp.auth" = "true". Stored as
 * part of the JSON e-mail settings.
 */
public class EmailProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	public String property;
	public String value;

	public EmailProperty() {
	}

	public EmailProperty(String property, String value) {
		this.property = property;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EmailProperty that && Objects.equals(property, that.property) && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(property, value);
	}

	@Override
	public String toString() {
		return property + "=" + value;
	}
}
