/*
 * Stores VDS site connection history entries on the data source given at construction, using only
 * the operations inherited from the DAO base class.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;

/**
 * DAO of the VDS site connection history entries.
 */
public class VdsSiteConnectionHistoryDao extends DAO<VdsSiteConnectionHistory> {

    protected VdsSiteConnectionHistoryDao(DataSourceIdentity dataSource) {
        super(VdsSiteConnectionHistory.class, dataSource);
    }
}
