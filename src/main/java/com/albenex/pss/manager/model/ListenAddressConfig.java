package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * One address the web server listens on: host (null or empty for all interfaces) and port,
 * whether it uses SSL and with which certificate and protocol policy, whether client certificates
 * are forwarded or checked against revocation lists, and what it serves (its functions).
 */
public class ListenAddressConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String host;
    public int port;
    public boolean useSsl;
    public VdsCertificate certificate;
    public SecureProtocolPolicy secureProtocolPolicy = SecureProtocolPolicy.PROVIDER_DEFAULT;
    public Set<WebServerConfig.AddressFunction> functions = EnumSet.noneOf(WebServerConfig.AddressFunction.class);
    public boolean useCertificateForwarding;
    public boolean crlCheck;

    public ListenAddressConfig() {
    }

    /**
     * A new listen address with a new id.
     */
    public static ListenAddressConfig create() {
        return create(UUID.randomUUID().toString());
    }

    public static ListenAddressConfig create(String id) {
        ListenAddressConfig ret = new ListenAddressConfig();
        ret.id = (id == null) ? UUID.randomUUID().toString() : id;
        return ret;
    }

    /**
     * The URL of this address, using its host or, when it listens on all interfaces, the given
     * server name.
     */
    public String getFormattedUrl(String serverName) {
        String h = StringUtil.isEmpty(host) ? serverName : host;
        return (useSsl ? "https://" : "http://") + h + ":" + port;
    }

    @Override
    public String toString() {
        return (StringUtil.isEmpty(host) ? "*" : host) + ":" + port + (useSsl ? " (ssl)" : "") + " " + functions;
    }
}
