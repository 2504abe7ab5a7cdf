/*
 * Maps a repository contract to the implementation class the factory should construct.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.database.hibernate.HibernateEntityBase;

public interface EntityRepositoryResolver {
    <E extends HibernateEntityBase, I extends EntityRepository<E>, C extends I> Class<C> resolve(Class<I> clazz);
}
