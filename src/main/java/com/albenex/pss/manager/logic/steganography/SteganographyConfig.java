/*
 * Holds the settings for hiding a message in downloaded files with an external executable that
 * talks to an HSM, and rejects an enabled configuration that lacks a required value. The compact
 * constructor runs on every construction, including through the nested Builder, whose build method
 * passes each collected field straight to it. A disabled configuration is accepted whatever its
 * other fields hold.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.stream.Stream;

public record SteganographyConfig(boolean enabledAtDownload,
                                  String executablePath,
                                  boolean inPlace,
                                  String hsmUsername,
                                  String hsmPassword,
                                  String hsmKeyId,
                                  String hsmHost,
                                  Long hsmPort) {

    /**
     * Validation runs only when enabledAtDownload is true, and inPlace is never checked; every
     * failing field is collected first so one exception names them all, e.g. an empty hsmHost and
     * a null hsmPort give "...empty: hsmHost, hsmPort".
     */
    public SteganographyConfig {
        if (enabledAtDownload) {
            // Each field is paired with its name, and the Long port is turned into a string (null
            // stays null) so one StringUtil.isEmpty test covers every field.
            List<String> nullOrEmptyFieldNames = Stream.of(
                            new FieldNameToValue("executablePath", executablePath),
                            new FieldNameToValue("hsmUsername", hsmUsername),
                            new FieldNameToValue("hsmPassword", hsmPassword),
                            new FieldNameToValue("hsmKeyId", hsmKeyId),
                            new FieldNameToValue("hsmHost", hsmHost),
                            new FieldNameToValue("hsmPort", hsmPort != null ? hsmPort.toString() : null))
                    .filter(it -> StringUtil.isEmpty(it.value))
                    .map(FieldNameToValue::fieldName)
                    .toList();

            if (!nullOrEmptyFieldNames.isEmpty()) {
                throw new SteganographyException("Steganography is enabled but the following fields are empty: " + String.join(", ", nullOrEmptyFieldNames));
            }
        }
    }

    /**
     * Carries a field's name alongside its string value so the filter and the error message work
     * on the same stream element.
     */
    private record FieldNameToValue(String fieldName, String value) { }

    /**
     * Mutable collector for the record; setters left uncalled leave booleans false and objects
     * null, so a build without enabledAtDownload(true) skips validation entirely.
     */
    public static class Builder {
        private boolean enabledAtDownload;
        private String executablePath;
        private boolean inPlace;
        private String hsmUsername;
        private String hsmPassword;
        private String hsmKeyId;
        private String hsmHost;
        private Long hsmPort;

        public Builder enabledAtDownload(boolean enabledAtDownload) {
            this.enabledAtDownload = enabledAtDownload;
            return this;
        }


        public Builder executablePath(String executablePath) {
            this.executablePath = executablePath;
            return this;
        }


        public Builder inPlace(boolean inPlace) {
            this.inPlace = inPlace;
            return this;
        }


        public Builder hsmUsername(String hsmUsername) {
            this.hsmUsername = hsmUsername;
            return this;
        }


        public Builder hsmPassword(String hsmPassword) {
            this.hsmPassword = hsmPassword;
            return this;
        }


        public Builder hsmKeyId(String hsmKeyId) {
            this.hsmKeyId = hsmKeyId;
            return this;
        }


        public Builder hsmHost(String hsmHost) {
            this.hsmHost = hsmHost;
            return this;
        }


        public Builder hsmPort(Long hsmPort) {
            this.hsmPort = hsmPort;
            return this;
        }


        /**
         * Each call makes a new record, so a missing-field SteganographyException is thrown here,
         * not in the setters.
         */
        public SteganographyConfig build() {
            return new SteganographyConfig(enabledAtDownload, executablePath, inPlace, hsmUsername, hsmPassword, hsmKeyId, hsmHost, hsmPort);
        }
    }
}
