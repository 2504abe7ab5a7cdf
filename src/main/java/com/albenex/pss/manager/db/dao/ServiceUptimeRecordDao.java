/*
 * Keeps one record of the last time the service was known to be up. recordServiceUp creates that
 * record if it is missing and stamps it with the current time, and getEstimatedShutdownTime reads
 * the stamp back.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ServiceUptimeRecord;

import java.util.Date;

public class ServiceUptimeRecordDao extends DAO<ServiceUptimeRecord> {
    public ServiceUptimeRecordDao(DataSourceIdentity connectionId) {
        super(ServiceUptimeRecord.class, connectionId);
    }
    
    /**
     * Returns null when no record exists yet.
     */
    public Date getEstimatedShutdownTime() {
    	ServiceUptimeRecord record = findUniqueByCriteria(buildCriteriaQuery((builer, q, root, predicates) -> {}));
    	return (record == null) ? null : record.getLastKnownServiceUpTime();
    }
    
    public void recordServiceUp() {
    	ServiceUptimeRecord record = findUniqueByCriteria(buildCriteriaQuery((builer, q, root, predicates) -> {}));
    	if (record == null) {
    		record = new ServiceUptimeRecord();
    		save(record);
    	}
    	record.setLastKnownServiceUpTime(new Date());
    }
}
