package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Key;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A shareable key as replicated between sites: the key text, its description and its
 * fingerprint, by which the receiving site matches it to its own keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyMetadata {

    @XmlElement
    private String fingerprint;

    @XmlElement
    private String description;

    @XmlElement
    private String keyText;

    // For XML deserialization only
    protected KeyMetadata() {
    }

    public KeyMetadata(String fingerprint, String description, String keyText) {
        this.fingerprint = fingerprint;
        this.description = description;
        this.keyText = keyText;
    }

    public KeyMetadata(Key key) {
        this(key.getFingerprint(), key.getDescription(), key.getKeyText());
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getDescription() {
        return description;
    }

    public String getKeyText() {
        return keyText;
    }

    @Override
    public String toString() {
        // The key text is kept out of this string.
        return "KeyMetadata{" + fingerprint + ", " + description + "}";
    }
}
