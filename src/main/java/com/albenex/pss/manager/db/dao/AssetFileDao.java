/*
 * Binds the generic DAO base to AssetFile for one data source; all access comes from inherited
 * methods.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AssetFile;

public class AssetFileDao extends DAO<AssetFile> {
    public AssetFileDao(DataSourceIdentity dataSource) {
        super(AssetFile.class, dataSource);
    }
}
