/*
 * Adds a findAll listing to the entity repository for grid workers.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.GridWorker;

import java.util.List;

public interface GridWorkerRepository extends EntityRepository<GridWorker> {

    List<GridWorker> findAll();
}
