package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.BatteryStatusEvent;

/**
 * DAO of the device battery status events.
 */
public class BatteryStatusEventDao extends DAO<BatteryStatusEvent> {

    protected BatteryStatusEventDao(DataSourceIdentity dataSource) {
        super(BatteryStatusEvent.class, dataSource);
    }
}
