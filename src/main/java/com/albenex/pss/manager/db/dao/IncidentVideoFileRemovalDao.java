package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.IncidentVideoFileRemoval;

/**
 * DAO of the records of video files removed from incidents.
 */
public class IncidentVideoFileRemovalDao extends DAO<IncidentVideoFileRemoval> {

    protected IncidentVideoFileRemovalDao(DataSourceIdentity dataSource) {
        super(IncidentVideoFileRemoval.class, dataSource);
    }
}
