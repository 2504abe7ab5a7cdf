package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.Arrays;

/**
 * Base WiFi network DTO. The SSID is held as text, plus raw bytes only when the bytes are not
 * valid UTF-8.
 */
public abstract class WifiNetworkAdtoBase
{
    @Schema(description = "WiFi network SSID.")
    public String ssid;
    
    @Schema(description = "Raw SSID bytes, only populated if SSID contains non-UTF8 characters.")
    public byte[] ssidBytes;
    
    @Schema(description = "WiFi network password or key.")
    public String keyText;
    
    @Schema(description = "Whether this is a hidden network.")
    public boolean isHidden;
    
    @Schema(description = "Whether this is a new network being added.")
    public boolean isNew;

    public WifiNetworkAdtoBase()
    {
        super();
    }

    public WifiNetworkAdtoBase(byte[] ssid, boolean isHidden, String keyText, boolean includePassword)
    {
        // Here this.ssidBytes is still null, so getSsidBytes re-encodes the decoded string. A
        // difference from the input means decoding was lossy, for example invalid bytes replaced
        // by U+FFFD.
        this.ssid = ssid == null ? null : new String(ssid, StandardCharsets.UTF_8);
        if (!Arrays.areEqual(ssid, this.getSsidBytes()))
        {
            this.ssidBytes = ssid;
        }
        this.isHidden = isHidden;
        if (includePassword)
        {
            this.keyText = keyText;
        }
        else
        {
            // Without the password, a non-empty key is masked with a marker so the client can tell
            // a key exists. An empty key stays null.
            if (!StringUtil.isEmpty(keyText))
            {
                this.keyText = "-(noChange)-";
            }
        }
    }

    /**
     * Gets the ssidBytes value if they are valid, otherwise calculates the next most sensible choice based on the ssid-string that was
     * passed in the json. Called by code that doesn't care if it's using invalid ssid text/bytes or not.
     */
    public final byte[] getSsidBytes()
    {
        // The stored bytes are used only if the ssid text is empty or still decodes from them, so
        // an SSID renamed by the client wins over stale bytes.
        if (ssidBytes != null
                && (StringUtil.isEmpty(this.ssid)
                        || StringUtil.areEqual(new String(ssidBytes, StandardCharsets.UTF_8), this.ssid)))
        {
            return ssidBytes;
        }
        else if (ssid == null)
        {
            return null;
        }
        return ssid.getBytes(StandardCharsets.UTF_8);
    }
}
