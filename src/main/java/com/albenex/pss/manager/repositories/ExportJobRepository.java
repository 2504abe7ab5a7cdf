/*
 * Extends the generic export job repository with a lookup by id that includes joins, and a
 * filtered count.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;

public interface ExportJobRepository extends EntityRepository<ExportJob> {

    ExportJob findWithJoins(Long id);

    int count(ExportJobFilter filter);
}
