/*
 * Binds the SingletonDAO base to the CCVaultConfig entity by passing its class token to the base
 * constructor.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.CCVaultConfig;

public class CCVaultConfigDao extends SingletonDAO<CCVaultConfig> {

   public CCVaultConfigDao() {
      super(CCVaultConfig.class);
   }

}
