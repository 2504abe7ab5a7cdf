package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.model.DeviceParIdentity;

/**
 * DAO of the device PAR identities.
 */
public class DeviceParIdentityDao extends DAO<DeviceParIdentity> {

    /** The sequence PAR identity tokens can be drawn from (same SQL on both databases). */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject DATABASE_SEQUENCE = new DialectAwareSimpleAuxiliaryDatabaseObject(
            "create sequence device_par_identity_token_seq start with 1 increment by 1",
            "drop sequence device_par_identity_token_seq");

    protected DeviceParIdentityDao(DataSourceIdentity dataSource) {
        super(DeviceParIdentity.class, dataSource);
    }
}
