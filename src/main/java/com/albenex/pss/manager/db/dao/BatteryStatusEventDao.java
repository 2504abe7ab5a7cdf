package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.BatteryStatusEvent_;
import com.albenex.pss.util.DateUtil;

import java.time.LocalDate;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * DAO of the device battery status events.
 */
public class BatteryStatusEventDao extends DAO<BatteryStatusEvent> {

    protected BatteryStatusEventDao(DataSourceIdentity dataSource) {
        super(BatteryStatusEvent.class, dataSource);
    }

    /** Passes the events from the start of day from up to the start of day to (server time), oldest first, to the processor. */
    public void processBatteryStatusEvents(LocalDate from, LocalDate to, QueryResultProcessor<BatteryStatusEvent> processor) {
        JpaCriteriaQuery<BatteryStatusEvent> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
            predicates.add(builder.greaterThanOrEqualTo(root.get(BatteryStatusEvent_.timestamp), DateUtil.fromServerLocalDate(from)),
                           builder.lessThan(root.get(BatteryStatusEvent_.timestamp), DateUtil.fromServerLocalDate(to)));
            criteria.orderBy(builder.asc(root.get(BatteryStatusEvent_.timestamp)));
        });
        processResultsWithNoJoinsByCriteria(query, processor);
    }
}
