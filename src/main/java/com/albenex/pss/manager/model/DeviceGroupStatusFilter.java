package com.albenex.pss.manager.model;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;

/** Represents a filter for device group data that users can use to only see certain device groups.  To make a filter
    that matches everything, leave the names empty.
 */
public class DeviceGroupStatusFilter
{
	public List<String> names;

	public boolean matches(DeviceGroup deviceGroup)
	{
		
		// A null or empty names list matches every group, even ones without a name.
		if(CollectionUtil.isEmpty(names))
		{
			return true;
		}
		
		String deviceGroupName = deviceGroup.getName();
		// Once names are set, a group without a name never matches, not even a wildcard.
		if(StringUtil.isEmpty(deviceGroupName))
			return false;
		
		return !noneMatch(names, deviceGroupName);
	}
	
	
	/**
	 * Check that <String matchField> matches none of the String and
	 * wildcard patterns in <List<String> filterList>.
	 * @param filterList
	 * @param matchField
	 * @return true if nothing in filterList matches
	 */
	private static boolean noneMatch(List<String> filterList, String matchField)
	{
		// An exact equal is tried before the wildcard match, and the first hit ends the loop.
		for(String filterField : filterList)
		{
			if(matchField.equals(filterField))
			{
				return false;
			}
			
			if(DeviceStatusFilter.wildcardMatch(filterField, matchField))
			{
				return false;
			}
		}
		return true;
	}

}
