package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Which footage the device uploads over wifi on this power policy.
 */
public class DevagentUploadPowerPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean bookmarkedFootage;
    public boolean nonBookmarkedFootage;
}
