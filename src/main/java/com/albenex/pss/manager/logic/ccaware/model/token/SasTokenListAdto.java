package com.albenex.pss.manager.logic.ccaware.model.token;

import java.util.List;

/**
 * The SAS tokens granted for a token request.
 */
public class SasTokenListAdto {
    public List<SasObjectAdto> tokens;
}
