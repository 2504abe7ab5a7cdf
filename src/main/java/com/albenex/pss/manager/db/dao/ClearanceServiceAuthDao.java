/*
 * Gives ClearanceServiceAuth entities the generic DAO operations bound to one data source, adding
 * no queries of its own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ClearanceServiceAuth;

public class ClearanceServiceAuthDao extends DAO<ClearanceServiceAuth> {

    public ClearanceServiceAuthDao(DataSourceIdentity dataSourceIdentity) {
        super(ClearanceServiceAuth.class, dataSourceIdentity);
    }
}
