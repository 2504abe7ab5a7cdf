package com.albenex.pss.manager.db.schema;

import com.albenex.pss.manager.hibernate.HibernateConfigurationWithDdlProvider;

/**
 * Factory that produces a Hibernate configuration provider with DDL support.
 */
@FunctionalInterface
public interface HibernateConfigurationWithDdlFactory {

    /**
     * Create a new provider.
     *
     * @return the provider
     */
    HibernateConfigurationWithDdlProvider create();

}
