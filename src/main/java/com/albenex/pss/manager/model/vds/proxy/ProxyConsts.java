package com.albenex.pss.manager.model.vds.proxy;

/**
 * Constants of the central-to-site web proxy: the flags of the packets a site sends back for a
 * proxied request (as VdsCvmSiteProxy reads them) and the URL prefix sites are proxied under.
 */
public interface ProxyConsts {
    /** Packet flag: the data starts with the status code (int). */
    int FLAG_STATUS = 1;
    /** Packet flag: the data holds header lines. */
    int FLAG_HEADERS = 2;
    /** Packet flag: the response is complete. */
    int FLAG_EOF = 4;
    /** Packet header length: seq (1), flags (1), request id (4), data length (2). */
    int PACKET_HEADER_LENGTH = 1 + 1 + 4 + 2;
    /** Sites are proxied under this path followed by the site id. */
    String SITE_PATH_PREFIX = "/site/";
}
