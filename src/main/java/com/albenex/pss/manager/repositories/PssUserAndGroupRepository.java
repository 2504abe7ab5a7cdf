/*
 * Contract for the PssUserOrGroup repository, adding lookups by id and name plus batch and report
 * queries to the generic EntityRepository operations. The resolver maps it to
 * PssUserAndGroupRepositoryImpl, and callers get an instance from EntityRepositoryFactory.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PssUserAndGroupRepository extends EntityRepository<PssUserOrGroup> {

    PssUserOrGroup getById(Long id, boolean loadFully);

    PssUserOrGroup findByName(String name, boolean loadFully);

    Map<String, PssUserOrGroup> findByNames(Collection<String> names, boolean loadFully);

    List<PssUserOrGroup> findCreateVideoSharesFor(PssUserOrGroup user);

    /**
     * The result type is nested in PssUserOrGroupDao, so this contract depends on that DAO class.
     */
    PssUserOrGroupDao.ManagementHighLevelSummaryReportUserCounts getInfoForManagementHighLevelSummaryReport(PssRole poolUserRole,
    Date from, Date to);

    List<PssUserOrGroup> getSupervisorBatch(int firstResult, int maxResults, List<List<Long>> excludeIdsSlices);
}
