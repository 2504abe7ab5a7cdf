/*
 * Hands out random ids for field trips by drawing random ints until one is non-zero and has no row
 * in device_field_trip_random_id.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DeviceFieldTripRandomId;

import java.util.Random;

import org.hibernate.type.StandardBasicTypes;

public class DeviceFieldTripRandomIdDao
extends DAO<DeviceFieldTripRandomId> {
    public DeviceFieldTripRandomIdDao() {
        super(DeviceFieldTripRandomId.class);
    }

    public int newRandomId() {
        while (true) {
            // Any int value, including negatives, can be chosen; zero is skipped because it marks
            // an unset id for DeviceFieldTripDao.save.
            int randomId = new Random().nextInt();
            if (randomId == 0) {
                continue;
            }
            
            // Counts the existing rows with this id; zero rows means the value is free.
            Integer n = (Integer)createSQLQuery("select count(*) as n from device_field_trip_random_id where random_id = :rid")
                    .addScalar("n", StandardBasicTypes.INTEGER).setParameter("rid", randomId, StandardBasicTypes.INTEGER).uniqueResult();
            
            if (n == 0) {
                return randomId;
            }
        }
    }
}
