package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A message shown on the dashboard of every user (table dashboard_message) until the user hides
 * it (pss_user_hidden_messages). A deleted message keeps its row with a deletion time.
 */
@Entity
public class DashboardMessage extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private Date creationTimeStamp;
	private Date deletionTimeStamp;

	protected DashboardMessage() {
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}
}
