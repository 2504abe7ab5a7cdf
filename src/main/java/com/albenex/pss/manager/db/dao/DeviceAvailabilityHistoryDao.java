package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;

import java.util.Date;

/**
 * Data access for the device availability samples recorded per location.
 */
public class DeviceAvailabilityHistoryDao extends DAO<DeviceAvailabilityHistory> {

	public DeviceAvailabilityHistoryDao(DataSourceIdentity identity) {
		super(DeviceAvailabilityHistory.class, identity);
	}

	/**
	 * Streams the samples taken from startDate (inclusive) to endDate (exclusive) to the
	 * processor in time order, evicting each one once processed.
	 */
	public void deviceAvailabilityReport(Date startDate, Date endDate, QueryResultProcessor<DeviceAvailabilityHistory> processor) {
		processResultsWithNoJoinsByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.greaterThanOrEqualTo(root.<Date>get("timestamp"), startDate));
			predicates.add(builder.lessThan(root.<Date>get("timestamp"), endDate));
			criteriaQuery.orderBy(builder.asc(root.get("timestamp")), builder.asc(root.get("id")));
		}), processor);
	}
}
