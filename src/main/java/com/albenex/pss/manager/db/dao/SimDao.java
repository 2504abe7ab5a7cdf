/*
 * Binds the generic DAO to Sim entities without adding any queries of its own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.Sim;

public class SimDao extends DAO<Sim> {

    /**
     * Protected, so only this package or subclasses can construct it.
     */
    protected SimDao(DataSourceIdentity connectionId) {
        super(Sim.class, connectionId);
    }

}
