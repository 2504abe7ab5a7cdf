/*
 * Holds a list of key metadata entries and the fingerprint of the default key, bound to XML with
 * the keys wrapped under repeated key elements, and carries a hash that its base class maintains.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class KeyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElementWrapper
    @XmlElement(name = "key")
    private List<KeyMetadata> keys;
    @XmlElement
    private String defaultKey;

    // For XML deserialization only
    protected KeyConfigurationMetadata() {
    }

    private KeyConfigurationMetadata(List<KeyMetadata> keys, String defaultKeyFingerprint) {
        this.keys = keys;
        this.defaultKey = defaultKeyFingerprint;
    }

    /**
     * The only public way to build an instance: the hash is recomputed after both fields are
     * assigned, so it reflects the supplied keys and default fingerprint.
     */
    public static KeyConfigurationMetadata create(List<KeyMetadata> keys, String defaultKeyFingerprint) {
        final KeyConfigurationMetadata keyConfigurationMetadata = new KeyConfigurationMetadata(keys, defaultKeyFingerprint);
        keyConfigurationMetadata.recomputeHash();
        return keyConfigurationMetadata;
    }

    public List<KeyMetadata> getKeys() {
        return keys;
    }

    public String getDefaultKeyFingerprint() {
        return defaultKey;
    }

}
