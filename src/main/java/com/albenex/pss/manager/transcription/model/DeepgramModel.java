/*
 * Describes a Deepgram speech model: the value sent as the model parameter, a UI label, the API
 * version, a smart-format flag and the language codes it accepts. The built-in list has two
 * entries, and the first one is the default. equals and hashCode are overridden so that the
 * varargs language array is compared by content rather than by reference.
 */
package com.albenex.pss.manager.transcription.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public record DeepgramModel(String nameForParam, String labelForUi, String apiVersion, boolean smartFormat, String... supportedLanguageCodes) {
    /**
     * Always the first entry of getDefaultSupported, so reordering that list changes the default.
     */
    public final static DeepgramModel DEFAULT = getDefaultSupported().get(0);

    public static List<DeepgramModel> getDefaultSupported(){
        // Each call builds new instances in an immutable list; equality still holds between calls
        // because arrays are compared by content.
        return List.of(
                new DeepgramModel("nova-3", "Model B",  "v1", false, nova3Languages()),
                new DeepgramModel("nova-2", "Model A",  "v1", true, nova2Languages())
        );
    }

    //some models do not specify supported languages
    public boolean specifiesSupportedLanguages() {
        return supportedLanguageCodes.length > 0;
    }

    public boolean supports(String languageCode) {
        // Matching is exact and case-sensitive: "en-US" matches but "en-us" does not. A model with
        // no codes supports nothing.
        return supportedLanguageCodes.length > 0 && Arrays.asList(supportedLanguageCodes).contains(languageCode);
    }

    private static String[] nova2Languages(){
        return new String[]{"bg", "ca", "zh", "zh-CN", "zh-Hans", "zh-TW", "zh-Hant", "zh-HK", "cs", "da", "da-DK", "nl", "en", "en-US", "en-AU", "en-GB", "en-NZ", "en-IN", "et", "fi", "nl-BE", "fr", "fr-CA", "de", "de-CH", "el", "hi", "hu", "id", "it", "ja", "ko", "ko-KR", "lv", "lt", "ms", "no", "pl", "pt", "pt-BR", "pt-PT", "ro", "ru", "sk", "es", "es-419", "sv", "sv-SE", "th", "th-TH", "tr", "uk", "vi"};
    }

    private static String[] nova3Languages(){
        return new String[]{"ar","ar-AE","ar-SA","ar-QA","ar-KW","ar-SY","ar-LB","ar-PS","ar-JO","ar-EG","ar-SD","ar-TD","ar-MA","ar-DZ","ar-TN","ar-IQ","ar-IR","be","bn","bs","bg","ca","hr","cs","da","da-DK","nl","en","en-US","en-AU","en-GB","en-IN","en-NZ","et","fi","nl-BE","fr","fr-CA","de","de-CH","el","he","hi","hu","id","it","ja","kn","ko","ko-KR","lv","lt","mk","ms","mr","no","fa","pl","pt","pt-BR","pt-PT","ro","ru","sr","sk","sl","es","es-419","sv","sv-SE","tl","ta","te","tr","uk","ur","vi"};
    }

    @Override
    public String toString() {
        return "DeepgramModel{" +
                "nameForParam='" + nameForParam + '\'' +
                ", labelForUi='" + labelForUi + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", supportedLanguageCodes=" + Arrays.toString(supportedLanguageCodes) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // smartFormat takes no part in equals, hashCode or toString, so two models that differ
        // only in that flag are equal.
        return o instanceof DeepgramModel that &&
                Objects.equals(labelForUi, that.labelForUi) &&
                Objects.equals(apiVersion, that.apiVersion) &&
                Objects.equals(nameForParam, that.nameForParam) &&
                Objects.deepEquals(supportedLanguageCodes, that.supportedLanguageCodes);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the codes by content, which keeps the hash consistent with
        // deepEquals.
        return Objects.hash(nameForParam, labelForUi, apiVersion, Arrays.hashCode(supportedLanguageCodes));
    }
}
