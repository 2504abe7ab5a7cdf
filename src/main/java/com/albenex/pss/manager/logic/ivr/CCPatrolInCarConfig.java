/*
 * Serializable in-car configuration made of an id and an ordered list of wifi configs, compared by
 * value. The nested user type lets it be mapped through JsonUserType as JSON.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.List;

public class CCPatrolInCarConfig implements Serializable {
	
	private static final long serialVersionUID = 8462952382642875391L;
	
	public String id;
	public List<WifiConfigAdto> wifiConfigs;

	/**
	 * Two null lists are equal, and one null list is not equal to any list. Non-null lists must
	 * match element by element in the same order, so the same wifi configs in a different order
	 * compare unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(!(obj instanceof CCPatrolInCarConfig)) return false;
		CCPatrolInCarConfig other = (CCPatrolInCarConfig)obj;
		if(!ObjectUtil.areEqual(id, other.id)) return false;
		if(wifiConfigs == null && other.wifiConfigs == null) return true;
		if(wifiConfigs == null || other.wifiConfigs == null) return false;
		if(wifiConfigs.size() != other.wifiConfigs.size()) return false;
		for(int i = 0; i < wifiConfigs.size(); i++) {
			if(!ObjectUtil.areEqual(wifiConfigs.get(i), other.wifiConfigs.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	public static class CCPatrolConfigUserType extends JsonUserType<CCPatrolInCarConfig> {
		public CCPatrolConfigUserType() {
			super(CCPatrolInCarConfig.class);
		}
	}
}
