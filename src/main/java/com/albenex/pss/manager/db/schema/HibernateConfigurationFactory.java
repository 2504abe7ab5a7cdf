package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.hibernate.HibernateConfiguration;

/**
 * Factory for creating Hibernate configurations.
 */
@FunctionalInterface
public interface HibernateConfigurationFactory {

    /**
     * Create a new Hibernate configuration.
     *
     * @return the configuration
     */
    HibernateConfiguration create();

}
