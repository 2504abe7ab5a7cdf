package com.albenex.pss.importer.model;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.Objects;

/**
 * The call recording system (CRS) an import profile polls for recordings to import: the base URL
 * of its host. Part of the profile's XML.
 */
public class CRSPollerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** base URL of the CRS */
    @XmlElement public String host;

    public CRSPollerConfig() {
    }

    public CRSPollerConfig(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CRSPollerConfig other && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(host);
    }

    @Override
    public String toString() {
        return "CRSPollerConfig{" + host + "}";
    }
}
