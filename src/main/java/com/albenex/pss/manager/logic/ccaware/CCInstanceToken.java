package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;

/**
 * A SAS token granted to an Aware instance.
 */
public class CCInstanceToken {
    public final CCInstance instance;
    public final SasToken token;

    public CCInstanceToken(CCInstance instance, SasToken token) {
        this.instance = instance;
        this.token = token;
    }
}
