package com.albenex.pss.manager.model.download;

import java.util.Date;

/**
 * Decides which GPS fixes read from a device are kept.
 */
public interface GpsFilter {

    /**
     * True if a fix taken at the time is kept.
     */
    boolean accept(Date timestamp);
}
