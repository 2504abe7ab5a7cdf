/*
 * Repository for VdsSiteAccount entities, adding one lookup keyed by a Basestation.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

public interface VdsSiteAccountRepository extends EntityRepository<VdsSiteAccount> {
    VdsSiteAccount findForBasestation(Basestation basestation);
}
