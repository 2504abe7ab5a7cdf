package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.google.gson.Gson;

/**
 * The web server's addresses: the addresses it listens on and the public addresses clients use to
 * reach it, each serving some functions (the web application, devices, the external API, the
 * central server ...). Stored as JSON in the settings row.
 */
public class WebServerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Binds this class to a JSON column.
     */
    public static class WebServerConfigUserType extends JsonUserType<WebServerConfig> {
        public WebServerConfigUserType() {
            super(WebServerConfig.class);
        }
    }

    /**
     * What an address serves: the web application and API, devices, the external API (EMAPI), the
     * central server, client certificate log-in, or only this machine (PRIVATE).
     */
    public enum AddressFunction {
        WEB,
        DEVICE,
        EMAPI,
        CVM,
        CLIENT_CERT_AUTH,
        PRIVATE
    }

    /** The functions of an address the user has not limited. */
    public static final Set<AddressFunction> DEFAULT_FUNCTIONS =
            Collections.unmodifiableSet(EnumSet.of(AddressFunction.WEB, AddressFunction.DEVICE));

    public List<ListenAddressConfig> listenAddresses = new ArrayList<>();
    public List<PublicAddressConfig> publicAddresses = new ArrayList<>();

    public WebServerConfig() {
    }

    /**
     * A config with no addresses.
     */
    public static WebServerConfig getEmpty() {
        return new WebServerConfig();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * The URL of the web application at the host and port; the port is left out when it is the
     * default for the scheme.
     */
    public static String getWebUri(String host, int port, boolean useSsl) {
        boolean defaultPort = (useSsl && port == 443) || (!useSsl && port == 80);
        return (useSsl ? "https://" : "http://") + host + (defaultPort ? "" : ":" + port);
    }

    /**
     * The web socket URL at the host and port.
     */
    public static String getWssUrl(String host, int port, boolean useSsl) {
        return (useSsl ? "wss://" : "ws://") + host + ":" + port;
    }

    public List<ListenAddressConfig> getListenAddresses() {
        return listenAddresses;
    }

    /**
     * The first listen address serving the function; null if none does.
     */
    public ListenAddressConfig getDefaultListenAddressForFunction(AddressFunction function) {
        return listenAddresses.stream().filter(la -> la.functions.contains(function)).findFirst().orElse(null);
    }

    /**
     * The listen address of the external API, if one is configured.
     */
    public ListenAddressConfig getEmapiListenAddressIfAny() {
        return getDefaultListenAddressForFunction(AddressFunction.EMAPI);
    }

    private PublicAddressConfig getPublicAddress(AddressFunction function) {
        return publicAddresses.stream().filter(pa -> pa.functions.contains(function)).findFirst().orElse(null);
    }

    /**
     * The public address for the function, or else one made from the first listen address that
     * serves it (null if there is none of either).
     */
    private PublicAddressConfig getPublicAddressOrFallback(AddressFunction function) {
        PublicAddressConfig ret = getPublicAddress(function);
        if (ret == null) {
            ListenAddressConfig la = getDefaultListenAddressForFunction(function);
            if (la != null) {
                ret = PublicAddressConfig.create();
                ret.functions = EnumSet.of(function);
                ret.url = getWebUri(StringUtil.isEmpty(la.host) ? VdsSettings.guessPublicHost(null) : la.host, la.port, la.useSsl);
            }
        }
        return ret;
    }

    public PublicAddressConfig getWebPublicAddress() {
        return getPublicAddress(AddressFunction.WEB);
    }

    public PublicAddressConfig getWebPublicAddressOrFallback() {
        return getPublicAddressOrFallback(AddressFunction.WEB);
    }

    public Optional<String> getWebPublicUri() {
        PublicAddressConfig pa = getWebPublicAddress();
        return (pa == null) ? Optional.empty() : Optional.ofNullable(StringUtil.trimToNull(pa.url));
    }

    public PublicAddressConfig getDevicePublicAddress() {
        return getPublicAddress(AddressFunction.DEVICE);
    }

    public PublicAddressConfig getDevicePublicAddressOrFallback() {
        return getPublicAddressOrFallback(AddressFunction.DEVICE);
    }

    public PublicAddressConfig getCvmPublicAddress() {
        return getPublicAddress(AddressFunction.CVM);
    }

    public PublicAddressConfig getCvmPublicAddressOrFallback() {
        PublicAddressConfig ret = getCvmPublicAddress();
        return (ret != null) ? ret : getWebPublicAddressOrFallback();
    }

    /**
     * The public addresses that serve only the external API.
     */
    public List<PublicAddressConfig> getEmapiOnlyPublicAddresses() {
        return publicAddresses.stream().filter(pa -> pa.functions.equals(EnumSet.of(AddressFunction.EMAPI))).toList();
    }

    /**
     * The public address that serves the functions of the listen address, if any.
     */
    public PublicAddressConfig getPublicAddressForListenAddress(ListenAddressConfig listenAddress) {
        for (AddressFunction f : listenAddress.functions) {
            PublicAddressConfig pa = getPublicAddress(f);
            if (pa != null) {
                return pa;
            }
        }
        return null;
    }

    /**
     * Two configs are equal when they have the same addresses with the same settings.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WebServerConfig that && toJson().equals(that.toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }
}
