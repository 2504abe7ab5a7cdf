/*
 * Declares incident queries beyond the generic entity repository: a paged, ordered summary search,
 * a count over a date range, and two single-incident loads by id.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import java.util.Date;
import java.util.List;

public interface IncidentRepository extends EntityRepository<Incident> {

    /**
     * Offset and maxResults are boxed Integers, so they can be null; the sort key comes from the
     * IncidentDao order enum, with direction given by a separate flag.
     */
    List<IncidentSummary> find(IncidentFilter filter,
                               Integer offset, Integer maxResults,
                               IncidentDao.IncidentOrder order, boolean ascending,
                               List<CustomField> customFieldsSelected, boolean reviewOnly);

    int count(Date customFrom, Date customTo);

    Incident get(long incidentId);
    Incident getWithJoins(long incidentId);

}
