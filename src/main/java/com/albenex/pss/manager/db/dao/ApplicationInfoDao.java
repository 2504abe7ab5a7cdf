/*
 * Binds the SingletonDAO base to ApplicationInfo for one data source and adds no queries of its
 * own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.ApplicationInfo;
import com.albenex.pss.manager.hibernate.SingletonDAO;

public class ApplicationInfoDao extends SingletonDAO<ApplicationInfo> {
    public ApplicationInfoDao(DataSourceIdentity dataSource) {
        super(ApplicationInfo.class, dataSource);
    }
}
