/*
 * Decides whether a dock controller meets a set of optional criteria. The Builder fills a filter
 * instance's fields and can render them as an audit string. matches checks each criterion that is
 * set and returns false at the first mismatch. At the end it hides invisible controllers unless
 * visibility was filtered explicitly. List criteria match by exact text or by wildcard, except
 * dock tags, which compare exact values taken from the controller's offload defaults.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DockControllerStatusFilter
{
	public String          did;
	public Boolean         connected;
	public Boolean         localOnly;
	public Boolean         includeRemote;
	public Boolean         visibleOnly;
	public List<String>    names;
	public List<String>    serials;
	public List<String>    softwareVersions;
	public List<String>    dockTags;
	public DockControllerController.Mode       configStatus;
	public DockControllerController.DockFamily family;
	/**
	 * Set only by the constructors; when false, includeRemote has no effect in matches.
	 */
	private final boolean isIncludeRemoteDocksFlagEnabled;

	public static class Builder
	{
		/**
		 * Created with the no-argument constructor, so the include-remote flag is off for this
		 * instance.
		 */
		private final DockControllerStatusFilter dockControllerStatusFilter = new DockControllerStatusFilter();
		
		/**
		 * Boolean criteria appear only when true and carry a null value, and lists are joined with
		 * ", ". The LinkedHashMap keeps this insertion order. Empty name, serial and version lists
		 * are still written, while an empty dockTags list is left out.
		 */
		public String createAuditString()
		{
			LinkedHashMap<String, String> args = new LinkedHashMap<>();
			
			if (dockControllerStatusFilter.did != null)
			{
				args.put("did", dockControllerStatusFilter.did);
			}
			
			if (dockControllerStatusFilter.connected != null && dockControllerStatusFilter.connected)
			{
				args.put("connected", null);
			}
			
			if (dockControllerStatusFilter.localOnly != null && dockControllerStatusFilter.localOnly)
			{
				args.put("localOnly", null);
			}
			
			if (dockControllerStatusFilter.includeRemote != null && dockControllerStatusFilter.includeRemote)
			{
				args.put("includeRemote", null);
			}
			
			if (dockControllerStatusFilter.visibleOnly != null && dockControllerStatusFilter.visibleOnly)
			{
				args.put("visibleOnly", null);
			}
			
			if (dockControllerStatusFilter.names != null)
			{
				args.put("names", String.join(", ", dockControllerStatusFilter.names));
			}
			
			if (dockControllerStatusFilter.serials != null)
			{
				args.put("serials", String.join(", ", dockControllerStatusFilter.serials));
			}
			
			if (dockControllerStatusFilter.softwareVersions != null)
			{
				args.put("softwareVersions", String.join(", ", dockControllerStatusFilter.softwareVersions));
			}
			
			if (dockControllerStatusFilter.configStatus != null)
			{
				args.put("configStatus", dockControllerStatusFilter.configStatus.toString());
			}
			
			if (dockControllerStatusFilter.family != null)
			{
				args.put("family", dockControllerStatusFilter.family.toString());
			}
			
			if (dockControllerStatusFilter.dockTags != null && !dockControllerStatusFilter.dockTags.isEmpty())
			{
				args.put("dockTags", String.join(", ", dockControllerStatusFilter.dockTags));
			}
			
			return StringUtil.createKeyValueAuditString(args);
		}
		
		public Builder()
		{
		}
		
		public Builder setDid(String did)
		{
			dockControllerStatusFilter.did = did;
			return this;
		}
		
		public Builder setConnected(Boolean connected)
		{
			dockControllerStatusFilter.connected = connected;
			return this;
		}
		
		public Builder setLocalOnly(Boolean localOnly)
		{
			dockControllerStatusFilter.localOnly = localOnly;
			return this;
		}
		
		public Builder setIncludeRemote(Boolean includeRemote)
		{
			dockControllerStatusFilter.includeRemote = includeRemote;
			return this;
		}
		
		public Builder setVisibleOnly(Boolean visibleOnly)
		{
			dockControllerStatusFilter.visibleOnly = visibleOnly;
			return this;
		}
		
		public Builder setNames(List<String> names)
		{
			dockControllerStatusFilter.names = names;
			return this;
		}
		
		public Builder setSerials(List<String> serials)
		{
			dockControllerStatusFilter.serials = serials;
			return this;
		}
		
		public Builder setSoftwareVersions(List<String> softwareVersions)
		{
			dockControllerStatusFilter.softwareVersions = softwareVersions;
			return this;
		}
		
		public Builder setConfigStatus(DockControllerController.Mode configStatus)
		{
			dockControllerStatusFilter.configStatus = configStatus;
			return this;
		}
		
		public Builder setFamily(DockControllerController.DockFamily family)
		{
			dockControllerStatusFilter.family = family;
			return this;
		}
		
		public Builder setDockTags(List<String> dockTags)
		{
			dockControllerStatusFilter.dockTags = dockTags;
			return this;
		}
	}
	
	/**
	 * A null field places no constraint on that property.
	 */
	public boolean matches(DockControllerController dc)
	{
		if (did != null && !ObjectUtil.areEqual(dc.getDid(), did))
			return false;
		
		if (connected != null && dc.isConnected() != connected)
			return false;
		
		if (localOnly != null && dc.isLocal() != localOnly)
			return false;
		
		// With the flag enabled, includeRemote false rejects any non-local controller; true or
		// null allows both local and non-local controllers.
		if (isIncludeRemoteDocksFlagEnabled && (includeRemote != null && !includeRemote && !dc.isLocal()))
			return false;
		
		if (visibleOnly != null && dc.isVisible() != visibleOnly)
			return false;
		
		// A list criterion applies only when CollectionUtil.isEmpty reports it non-empty, and the
		// controller passes if any entry matches.
		if (!CollectionUtil.isEmpty(names) && noneMatch(names, dc.getShortId()))
			return false;
		
		if (!CollectionUtil.isEmpty(serials) && noneMatch(serials, dc.getSerial()))
			return false;
		
		// Once a version list is given, a controller with no software version fails.
		if (!CollectionUtil.isEmpty(softwareVersions) && (dc.getSvnUrlTail() == null || noneMatch(softwareVersions, dc.getSvnUrlTail())))
			return false;
		
		// In the same way, a controller with no offload defaults fails a dock-tag filter.
		if (!CollectionUtil.isEmpty(dockTags) && (dc.getOffloadDefaults() == null || noneMatchOffloadDefaults(dockTags, dc.getOffloadDefaults())))
			return false;
		
		if (configStatus != null)
		{
			if (dc.getMode() != configStatus)
				return false;
		}
		
		if (family != null)
		{
			if (dc.getFamily() != family)
				return false;
		}
		
		// With visibleOnly null, hidden controllers are excluded. With it set, the visibility
		// check above has already decided: for visibleOnly false, a hidden controller passes that
		// check and returns true here.
		return visibleOnly != null || dc.isVisible();
	}
	
	public DockControllerStatusFilter(boolean isIncludeRemoteDocksFlagEnabled)
	{
		this.isIncludeRemoteDocksFlagEnabled = isIncludeRemoteDocksFlagEnabled;
	}
	
	public DockControllerStatusFilter()
	{
		// The include-remote-docks flag is treated as disabled
		this.isIncludeRemoteDocksFlagEnabled = false;
	}
	
	/**
	 * Returns true when no filter entry equals matchField or wildcard-matches it, with the entry
	 * passed as the pattern. matchField must not be null, because equals is called on it.
	 */
	private static boolean noneMatch(List<String> filterList, String matchField)
	{
		for (String filterField : filterList)
		{
			if (matchField.equals(filterField))
				return false;
			if (DeviceStatusFilter.wildcardMatch(filterField, matchField))
				return false;
		}
		return true;
	}
	
	/**
	 * Flattens the text-list values of every offload default into one list; Stream.toList returns
	 * an unmodifiable list.
	 */
	static List<String> parseOffloadDefaultsIntoValues(Map<CustomField, Variant> offloadDefaults)
	{
		return offloadDefaults.values().stream().flatMap(variant -> Arrays.stream(CustomTextListField.getTextListValues(variant))).toList();
	}
	
	/**
	 * True when no filter tag equals any offload value; unlike noneMatch, no wildcards apply here.
	 */
	static boolean noneMatchOffloadDefaults(List<String> filterOffloadDefaults, Map<CustomField, Variant> offloadDefaults)
	{
		List<String> offloadValues = parseOffloadDefaultsIntoValues(offloadDefaults);
		return Collections.disjoint(filterOffloadDefaults, offloadValues);
	}
}
