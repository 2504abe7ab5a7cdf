package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

/**
 * A SIM card known to the server, by its ICCID, with the EID of the eSIM it is on (if any). No caller uses its
 * members yet; the columns are those the device records carry for SIMs (Device.iccid, DeviceAdto.eSimEid).
 */
@Entity
public class Sim extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String iccid;
	private String eid;

	protected Sim() {
	}

	public Sim(String iccid, String eid) {
		this.iccid = iccid;
		this.eid = eid;
	}

	@Column(nullable = false, unique = true)
	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}
}
