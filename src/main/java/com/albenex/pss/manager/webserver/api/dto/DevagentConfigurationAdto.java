/*
 * Holds connection settings for a devagent endpoint: host, port, SSL flag, base station id and API
 * credentials. It is Serializable with a fixed serialVersionUID. equals and hashCode cover all six
 * fields, including the secret, so two configurations match only when every value is equal.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.io.Serializable;
import java.util.Objects;

public class DevagentConfigurationAdto implements Serializable {

    private static final long serialVersionUID = -657098145094789223L;

    public String hostname;

    public String basestationId;

    public int port;

    public boolean useSsl;

    public String apiKey;

    @JsonRedact
    public String apiSecret;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DevagentConfigurationAdto that = (DevagentConfigurationAdto) o;
        // Objects.equals treats two null strings as equal, so unset fields still compare cleanly.
        return port == that.port && useSsl == that.useSsl && Objects.equals(hostname, that.hostname) && Objects.equals(basestationId, that.basestationId) && Objects.equals(apiKey, that.apiKey) && Objects.equals(apiSecret, that.apiSecret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostname, basestationId, port, useSsl, apiKey, apiSecret);
    }
}
