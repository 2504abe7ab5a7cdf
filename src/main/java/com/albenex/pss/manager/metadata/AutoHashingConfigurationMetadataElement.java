package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.StringUtil;

import jakarta.xml.bind.annotation.XmlElement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the configuration sections that a central server replicates to its sites. Each carries
 * a hash of its own content, so a site can tell whether a section changed without comparing it
 * field by field. Subclasses call {@link #recomputeHash()} once their fields are set.
 */
public abstract class AutoHashingConfigurationMetadataElement {

    @XmlElement
    private String hash;

    /** The hash of the content, as last computed. */
    public String getHash() {
        return hash;
    }

    /** Computes the hash (SHA-256 of the content as simple JSON, without the hash itself). */
    public void recomputeHash() {
        hash = null;
        String json = MetadataGsonBuilder.createSimpleGson().toJson(this);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            hash = StringUtil.toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
