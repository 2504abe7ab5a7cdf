/*
 * An entity holding a single random id. Its constructors and accessors are package-private, so
 * only classes in the model package can create or change it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity;

import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

@Entity
public class DeviceFieldTripRandomId extends HibernateEntity {

    int randomId;

    DeviceFieldTripRandomId() {}

    DeviceFieldTripRandomId(int randomId) {
        this.randomId = randomId;
    }

    @NotNull
    int getRandomId() {
        return randomId;
    }

    void setRandomId(int randomId) {
        this.randomId = randomId;
    }

}
