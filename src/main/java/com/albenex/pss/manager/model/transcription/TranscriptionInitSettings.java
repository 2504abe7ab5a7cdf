package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.manager.model.InitSettingsConfig;
import com.albenex.pss.manager.transcription.model.DeepgramModel;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Extract configuration settings to use during the initialization of the transcription service */
public record TranscriptionInitSettings(InitSettingsConfig properties) implements Serializable {

	/** API version given to the additionally configured Deepgram models */
	private static final String DEFAULT_API_VERSION = "v1";

	/** Matches any character not allowed in a model name */
	private static final Pattern MODEL_NAME_FILTER = Pattern.compile("[^a-z0-9-]", Pattern.CASE_INSENSITIVE);

	/**
	 * Build a list of Deepgram models that contains additional models that need to generate a
	 * transcript for an entry - other than the default one - as specified in the list "assisted.transcription.additional.models"
	 * of installation settings
	 */
	public List<DeepgramModel> getAdditionalDeepgramModels() {
		// An absent property yields an empty string, which splits into one empty name that the
		// empty-name filter removes, giving an empty list.
		final String modelList = properties.getProperty("assisted.transcription.additional.models", "");
		// distinct runs before trim, so " a" and "a" are both kept and produce duplicate models;
		// names with any character outside letters, digits and hyphen are dropped rather than
		// rejected. Example: "nova, bad_name,,x1" gives models nova and x1.
		return Arrays.stream(modelList.trim().split(","))
				.distinct()
				.map(String::trim)
				.filter(name -> !name.isEmpty())
				.filter(name -> !MODEL_NAME_FILTER.matcher(name).find())
				.map(name -> new DeepgramModel(name, name, DEFAULT_API_VERSION, false))
				.toList();
	}

	/** Whether additional logging should be enabled on the Deepgram service usage */
	public boolean isAiTranscriptionDebugLogging() {
		return properties.getProperty("assisted.transcription.debug", false);
	}

	/** Get the language the job must use as a hint for the speech in the audio/video */
	public String getSpecifiedLanguage() {
		return properties.getProperty("assisted.transcription.language", "");
	}

	/** Size of the transcription thread pool, never less than one */
	public int getThreadPoolSize() {
		// A configured zero or negative size becomes 1, so the pool can always run at least one
		// job.
		return Math.max(1, properties.getIntegerProperty("assisted.transcription.threadpool.size", 10));
	}

	/** The delay to apply to a job that has failed and must be retried */
	public Duration retryFailedDelay() {
		final int configured = properties.getIntegerProperty("assisted.transcription.retry.wait.secs", 5);
		// Non-positive values fall back to the default 5 seconds rather than retrying immediately.
		return Duration.ofSeconds(configured > 0 ? configured : 5);
	}

	/** Jobs created before the window configured here cannot be retried, they must be purged instead */
	public Duration maximumAgeAllowedForRetries() {
		final long configured = properties.getLongProperty("assisted.transcription.retry.max.age.minutes", 10080L);
		// Non-positive values fall back to 10080 minutes, which is 7 days.
		return Duration.ofMinutes(configured > 0 ? configured : 10080L);
	}

	@Override
	public String toString() {
		// Recomputes each value from the properties on every call, so it reflects the current
		// configuration.
		return """
			   additionalModels: %s
			   specifiedLanguage: %s
			   debugLogging: %s
			   threadPoolSize: %s""".formatted(getAdditionalDeepgramModels().stream()
				                                   .map(DeepgramModel::nameForParam)
				                                   .toList(),
		                                   getSpecifiedLanguage(),
		                                   isAiTranscriptionDebugLogging(),
		                                   getThreadPoolSize());
	}
}
