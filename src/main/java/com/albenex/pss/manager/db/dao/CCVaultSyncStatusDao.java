/*
 * Binds the SingletonDAO base to the CCVaultSyncStatus entity by passing its class token to the
 * base constructor.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.CCVaultSyncStatus;

public class CCVaultSyncStatusDao extends SingletonDAO<CCVaultSyncStatus> {

   public CCVaultSyncStatusDao() {
      super(CCVaultSyncStatus.class);
   }

}
