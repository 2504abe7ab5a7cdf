package com.albenex.pss.manager.model.vds;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The metadata fetch mode a site account resolves to. */
class VdsSiteAccountTest {

    /** A null mode, as read from an empty column, is DEFAULT: the global setting decides. */
    @Test
    void aNullMetadataFetchModeFollowsTheGlobalSetting() {
        VdsSiteAccount account = new VdsSiteAccount();
        account.setMetadataFetchMode(null);
        assertTrue(account.computeMetadataFetchMode(true));
    }
}
