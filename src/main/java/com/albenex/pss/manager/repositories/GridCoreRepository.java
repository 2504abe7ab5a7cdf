/*
 * Adds a findAll listing to the entity repository for grid cores.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.GridCore;

import java.util.List;

public interface GridCoreRepository extends EntityRepository<GridCore> {

    List<GridCore> findAll();
}
