/*
 * Builds the query-string parameters for a Deepgram transcription request. newRequest wraps a
 * model, and the fluent methods set flags, a language and extra metadata on that same instance.
 * buildParams then renders all of it into one string. The model chooses the parameter template and
 * says which languages are accepted, so the language setter depends on it.
 */
package com.albenex.pss.manager.transcription.service;

import com.albenex.pss.manager.transcription.model.DeepgramModel;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class DeepgramRequestConfig {
  private static final Log LOG = Log.makeLog();

  private final DeepgramModel model;
  private boolean fillerWords = false;
  private boolean multiChannel = false;
  private boolean profanity = true;
  /**
   * A repeated key replaces the earlier value, and entries come out in HashMap iteration order, so
   * extra pairs have no fixed order.
   */
  private final Map<String, String> addedMetadata = new HashMap<>();
  private String language = "";

  private static final String PARAMS_SMART_FORMAT_STRING =
      "model=%s&profanity=%s&filler_words=%s&multi_channel=%s&smart_format=true&diarize_model=latest";
  private static final String PARAMS_PARAGRAPH_AND_PUNCTUATION_STRING =
      "model=%s&profanity=%s&filler_words=%s&multi_channel=%s&punctuate=true&paragraph=true&diarize_model=latest";

  private DeepgramRequestConfig(DeepgramModel model) {
    this.model = model;
  }

  public DeepgramRequestConfig includeFillerWords() {
    fillerWords = true;
    return this;
  }

  public DeepgramRequestConfig withOneTranscriptForAllAudioChannels() {
    multiChannel = false;
    return this;
  }

  public DeepgramRequestConfig withProfanity() {
    profanity = true;
    return this;
  }

  public DeepgramRequestConfig withExtraMetadata(String key, String value) {
    addedMetadata.put(key, value);
    return this;
  }

  public DeepgramRequestConfig withLanguage(String language) {
    // A language the model does not list is stored as an empty string, so no language parameter is
    // sent at all. An empty input, or any language for a model that lists no languages, is stored
    // as given.
    if (!StringUtil.isEmpty(language) && model.specifiesSupportedLanguages() && !model.supports(language)) {
      LOG.warn("The language code \"%s\" is not supported by %s", language, model.labelForUi());
      this.language = "";
    } else {
      this.language = language;
    }
    return this;
  }

  public static DeepgramRequestConfig newRequest(DeepgramModel model) {
    return new DeepgramRequestConfig(model);
  }

  public final String buildParams() {
    final String languageArg = StringUtil.isNotEmpty(language) ? "&language=" + language : "";
    final String requestParams = (model.smartFormat() ? PARAMS_SMART_FORMAT_STRING : PARAMS_PARAGRAPH_AND_PUNCTUATION_STRING) + languageArg;
    // Example: model param "x", default flags and language "en" give
    // "model=x&profanity=true&filler_words=false&multi_channel=false&smart_format=true&diarize_model=latest&language=en".
    final String paramsFormatted = requestParams.formatted(
        model.nameForParam(), profanity, fillerWords, multiChannel);
    final String keyValuePairs =
        addedMetadata.entrySet().stream().map(e -> "extra=%s:%s".formatted(
            URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8), URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)))
        .collect(Collectors.joining("&"));
    // Each metadata entry becomes "extra=key:value", and the pairs are joined with '&' and
    // appended only when at least one exists; for example ("case","7") adds "&extra=case:7".
    return keyValuePairs.isBlank() ? paramsFormatted : String.join("&", paramsFormatted, keyValuePairs);
  }
}
