package com.albenex.pss.manager.model.selfservice;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.sql.Types;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Which group users with a matching e-mail address join when they register themselves or are
 * invited. The address pattern is matched against the domain of the address: a plain domain, or
 * a regular expression after a leading "/". Profiles are tried in order of their order index and
 * the first match wins; only profiles enabled for self service take part in self registration.
 */
@Entity
public class SelfServiceProfile extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String addressPattern;
	private PssUserOrGroup group;
	private boolean enabledForSelfService;
	private int orderIndex;

	public SelfServiceProfile() {
	}

	public SelfServiceProfile(String addressPattern, PssUserOrGroup group, boolean enabledForSelfService, int orderIndex) {
		this.addressPattern = addressPattern;
		this.group = group;
		this.enabledForSelfService = enabledForSelfService;
		this.orderIndex = orderIndex;
	}

	/**
	 * Copies the values of the other profile into this one; returns true if anything changed.
	 */
	public boolean update(SelfServiceProfile other) {
		boolean changed = false;
		if (!Objects.equals(addressPattern, other.addressPattern)) {
			addressPattern = other.addressPattern;
			changed = true;
		}
		if (!Objects.equals(group, other.group)) {
			group = other.group;
			changed = true;
		}
		if (enabledForSelfService != other.enabledForSelfService) {
			enabledForSelfService = other.enabledForSelfService;
			changed = true;
		}
		if (orderIndex != other.orderIndex) {
			orderIndex = other.orderIndex;
			changed = true;
		}
		return changed;
	}

	@JdbcTypeCode(Types.CLOB)
	@Column(nullable = false)
	public String getAddressPattern() {
		return addressPattern;
	}

	public void setAddressPattern(String addressPattern) {
		this.addressPattern = addressPattern;
	}

	/** The group the users join. */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "group_id")
	public PssUserOrGroup getGroup() {
		return group;
	}

	public void setGroup(PssUserOrGroup group) {
		this.group = group;
	}

	/** True if users may register themselves through the profile, not only when invited. */
	public boolean isEnabledForSelfService() {
		return enabledForSelfService;
	}

	public void setEnabledForSelfService(boolean enabledForSelfService) {
		this.enabledForSelfService = enabledForSelfService;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public String toString() {
		return "SelfServiceProfile[" + getId() + " " + addressPattern + "]";
	}
}
