/*
 * JPA entity for a named group of devices that may be linked to one bandwidth rule. Mapping
 * annotations sit on the getters, so the persistence provider reads and writes state through these
 * accessors rather than directly through the fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A named group of devices, optionally tied to a bandwidth rule.
 */
@Entity
public class DeviceGroup extends SerializableHibernateEntity 
{
	private static final long serialVersionUID = 800080561463061683L;
	private String name;
	private VdsSiteBandwidthRule vdsSiteBandwidthRule;
	
	public DeviceGroup()
	{
		super();
	}
	
	/**
	 * The name is required by validation and is stored as a CLOB, so its length is not bounded by
	 * a varchar limit.
	 */
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/**
	 * The join column is nullable, so a group with no rule stores null in bandwidth_rule_id and
	 * the getter returns null.
	 */
	@ManyToOne 
	@JoinColumn(name="bandwidth_rule_id", nullable = true)
	public VdsSiteBandwidthRule getVdsSiteBandwidthRule() { return vdsSiteBandwidthRule; }
	public void setVdsSiteBandwidthRule(VdsSiteBandwidthRule vdsSiteBandwidthRule) { this.vdsSiteBandwidthRule = vdsSiteBandwidthRule; }
	
	@Override
	public String toString()
	{
		// Embeds the rule's own toString output, which prints as "null" when no rule is linked.
		return "DeviceGroup{" + 
				"name='" + name + '\'' +
				", vdsSiteBandwidthRule=" + vdsSiteBandwidthRule +
				'}';
	}
}
