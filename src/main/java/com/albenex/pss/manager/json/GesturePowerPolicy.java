package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Whether a gesture may turn wifi on.
 */
public class GesturePowerPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;
}
