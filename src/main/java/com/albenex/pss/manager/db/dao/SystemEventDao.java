/*
 * Reads and purges system events. find pages through the events of one name in ascending id order,
 * and deleteExpired removes events created before a cutoff derived from the current time.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.logic.event.SystemEventLogic;
import com.albenex.pss.manager.model.event.SystemEvent;
import com.albenex.pss.manager.model.event.SystemEvent_;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class SystemEventDao extends DAO<SystemEvent> {

	protected SystemEventDao(DataSourceIdentity identity) {
		super(SystemEvent.class, identity);
	}

	public int deleteExpired(long expirySeconds) {
		// The cutoff is now minus expirySeconds; with 86400, only events created more than one day
		// ago pass the strict less-than test.
		Instant expiryTime = DateUtil.getInstant().minusSeconds(expirySeconds);
		JpaCriteriaQuery<SystemEvent> query = buildCriteriaQuery((builder, criteriaDelete, root, predicates) ->
				predicates.add(builder.lessThan(root.get(SystemEvent_.created), expiryTime))
		);
		return findAndDeleteByCriteria(100, query);
	}

	public List<SystemEvent> find(SystemEventLogic.SystemEventQuery eventQuery) {
		JpaCriteriaQuery<SystemEvent> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(SystemEvent_.name), eventQuery.name()));
			// When both a start id and a start time are given, an event qualifies if it passes
			// either one, so an event with a lower id but a later creation time is still returned.
			// With only one set, just that test applies, and with neither, every event of the name
			// matches.
			if (eventQuery.fromId() != null && eventQuery.createdAfter() != null) {
				predicates.add(builder.or(
							   	builder.greaterThan(root.get(SystemEvent_.id), eventQuery.fromId()),
						builder.greaterThan(root.get(SystemEvent_.created), eventQuery.createdAfter())));
			} else {
				if (eventQuery.fromId() != null) {
					predicates.add(builder.greaterThan(root.get(SystemEvent_.id), eventQuery.fromId()));
				}
				if (eventQuery.createdAfter() != null) {
					predicates.add(builder.greaterThan(root.get(SystemEvent_.created), eventQuery.createdAfter()));
				}
			}
			// Ascending id order means the limit keeps the lowest matching ids, so the highest id
			// in one result can serve as fromId for the next page.
			criteriaQuery.orderBy(builder.asc(root.get(SystemEvent_.id)));
		});
		return findByCriteria(query, eventQuery.limit());
	}
}
