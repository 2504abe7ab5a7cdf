package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeviceParIdentity;

/**
 * DAO of the device PAR identities.
 */
public class DeviceParIdentityDao extends DAO<DeviceParIdentity> {

    protected DeviceParIdentityDao(DataSourceIdentity dataSource) {
        super(DeviceParIdentity.class, dataSource);
    }
}
