package com.albenex.pss.manager.model;

import java.util.Date;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The single row recording when the service was last known to be running, refreshed while it runs, so that
 * after an unclean stop the time of the shutdown can be estimated.
 */
@Entity
public class ServiceUptimeRecord extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private Date lastKnownServiceUpTime;

	public ServiceUptimeRecord() {
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastKnownServiceUpTime() {
		return lastKnownServiceUpTime;
	}

	public void setLastKnownServiceUpTime(Date lastKnownServiceUpTime) {
		this.lastKnownServiceUpTime = lastKnownServiceUpTime;
	}
}
