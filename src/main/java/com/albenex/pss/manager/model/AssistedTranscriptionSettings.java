package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

/**
 * The settings of assisted (machine) transcription: the transcription service URL, its API key
 * (stored encrypted) and the chosen model. Kept as JSON in one settings column.
 */
@EqualsAndHashCode
public class AssistedTranscriptionSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class AssistedTranscriptionSettingsUserType extends JsonUserType<AssistedTranscriptionSettings> {
		public AssistedTranscriptionSettingsUserType() {
			super(AssistedTranscriptionSettings.class);
		}
	}

	public String deepgramUrl;
	/** Encrypted with the certificate logic's encryptor; null when none is set. */
	public String apiKey;
	public String modelSelection;

	/** Nothing configured. */
	public static AssistedTranscriptionSettings getDefault() {
		return new AssistedTranscriptionSettings();
	}
}
