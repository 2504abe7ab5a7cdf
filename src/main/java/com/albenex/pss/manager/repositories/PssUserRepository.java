/*
 * Declares the user and group repository. The notification lookup takes three sets of group ID
 * lists for AND, OR and NOT matching, plus an owner. The four report methods return nothing and
 * instead hand their rows to the given QueryResultProcessor.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.PssUserDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

public interface PssUserRepository extends EntityRepository<PssUserOrGroup> {

    /**
     * Finds all the users for notifications matching the given group IDs
     */
    List<PssUserOrGroup> findAllUsersForNotifications(List<List<Long>> nGroupIdsAnd, List<List<Long>> nGroupIdsOr,
            List<List<Long>> nGroupIdsNot, PssUserOrGroup owner);
    
    void operatorAssignmentReport(LocalDate fromDate, LocalDate toDate, QueryResultProcessor<PssUserDao.OperatorActivityReportRow> processor);
    
    void userSummaryReport(LocalDate fromDate, LocalDate toDate, String searchType, QueryResultProcessor<PssUserDao.UserSummaryReportRow> processor);
    
    /**
     * Unlike the two reports above, which take LocalDate bounds, this one takes java.util.Date
     * bounds.
     */
    void overviewUserMonitorReport(Date fromDate, Date toDate, QueryResultProcessor<PssUserDao.ScotRailOverviewUserMonitorRow> qrp);

    /**
     * Takes no date bounds, only the processor.
     */
    void userExportReport(QueryResultProcessor<PssUserDao.UserExportReportRow> processor);

}
