/*
 * Fetches one VDS site bandwidth rule by its ID, opening a read-only database context for each
 * lookup and closing it afterwards.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;

import org.springframework.stereotype.Service;

@Service
public class BandwidthRulesLogic {

    private final PssDatabaseContextProvider databaseContextProvider;

    public BandwidthRulesLogic(PssDatabaseContextProvider databaseContextProvider) {
        this.databaseContextProvider = databaseContextProvider;
    }

    public VdsSiteBandwidthRule findById(Long bandwidthRuleId){

        // Rejects a null ID up front, before any database context is opened.
        if (bandwidthRuleId == null)
            throw new IllegalArgumentException("Bandwidth rule ID is required");

        // Try-with-resources closes the context even when the lookup throws.
        try(PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {

            return ctxt.db.vdsSiteBandwidthRules.getById(bandwidthRuleId);
        }
    }
}
