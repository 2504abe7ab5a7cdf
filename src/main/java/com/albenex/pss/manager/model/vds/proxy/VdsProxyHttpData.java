package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;

import java.util.List;

/**
 * A batch of proxied web traffic the central server sends to a site over the site's session: for
 * each request, its opening (method, path, query, headers, body length, the API key of the
 * user), pieces of its body (Base64) and its end, or an abort. A piece that carries a method
 * opens a request; later pieces name it by id.
 */
public class VdsProxyHttpData {

    public List<VdsProxyRequestData> requests;

    public VdsProxyHttpData() {
    }

    /** One message about one proxied request. */
    public static class VdsProxyRequestData {
        public int id;
        /** Set only on the first message of a request. */
        public String method;
        public String path;
        public String query;
        public List<VdsProxyHeaderData> headers;
        /** The length of the request body; 0 for none. */
        public long reqBodyLen;
        /** The central user's key for the site, when the request carries one. */
        public PssApiKeyCvmSite cvmApiKey;
        /** True when the request runs without a browser session at the site. */
        public boolean isSessionless;
        /** Body pieces, Base64 encoded. */
        public List<String> data;
        /** Set when the body is complete. */
        public Boolean eof;
        /** Set to abort the request. */
        public Boolean abort;

        public VdsProxyRequestData() {
        }

        public VdsProxyRequestData(int id) {
            this.id = id;
        }
    }

    /** A request header. */
    public static class VdsProxyHeaderData {
        public String name;
        public String value;

        public VdsProxyHeaderData() {
        }

        public VdsProxyHeaderData(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
