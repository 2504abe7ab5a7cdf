/*
 * Upgrade step that adds the device_field_trip_random_id table and fills it from the existing
 * field trip rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddFieldTripRandomIdTable extends SimpleUpgrader{

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("device_field_trip_random_id");
    }   

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // Each device_field_trip row yields one new row with a fresh id, version 0 and the same
        // random_id; duplicate random_ids are copied once for each source row.
        sql.addExecute("insert into device_field_trip_random_id ( "
                + "id, version, random_id ) select "
                + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as id, "
                + "0 as version, "
                + "random_id from device_field_trip");
        super.doPostUpgradeOperations(sql);
    }    
}
