/*
 * Holds one SQL source's settings, bound by JAXB from XML: the connection string, the driver
 * folder and class name, one select query per kind of data, and a list of column defaults. JAXB
 * fills the fields directly instead of calling the setters. The defaults list becomes a
 * column-to-value lookup only when mapDefaultValues is called. That call must therefore come after
 * unmarshalling and before getDefaultValues is read, or the lookup is still empty.
 */
package com.albenex.pss.user.importer.tool.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * FIELD access binds each non-static, non-transient field, annotated or not, and ignores the
 * getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SqlConnection {

	@XmlElement
	private String connectionString;
	@XmlElement
	private String driverFolderPath;
	@XmlElement
	private String driverClassName;

	@XmlElement
	private String userSelectQuery;
	@XmlElement
	private String groupSelectQuery;
	@XmlElement
	private String roleSelectQuery;
	@XmlElement
	private String memberOfSelectQuery;
	@XmlElement
	private String autoshareSelectQuery;
	@XmlElement
	private String videoshareSelectQuery;
	@XmlElement
	private String incidentshareSelectQuery;
	@XmlElement
	private String supervisedSelectQuery;
	@XmlElement
	private String wifiNetworkSelectQuery;


	/**
	 * Each entry comes from a default element inside a wrapper element named defaults. The list
	 * starts empty, so mapDefaultValues can call isEmpty without a null check when the XML has no
	 * defaults wrapper.
	 */
	@XmlElementWrapper(name = "defaults")
	@XmlElement(name = "default")
	private List<Default> defaults = new ArrayList<>();
	/**
	 * Column-to-value lookup built from defaults; it stays empty until mapDefaultValues runs with
	 * a non-empty list.
	 */
	private Map<String, String> defaultValues = new HashMap<>();

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getDriverFolderPath() {
		return driverFolderPath;
	}

	public void setDriverFolderPath(String driverJarPath) {
		this.driverFolderPath = driverJarPath;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getUserSelectQuery() {
		return userSelectQuery;
	}

	public void setUserSelectQuery(String userSelectQuery) {
		this.userSelectQuery = userSelectQuery;
	}

	public String getGroupSelectQuery() {
		return groupSelectQuery;
	}

	public void setGroupSelectQuery(String groupSelectQuery) {
		this.groupSelectQuery = groupSelectQuery;
	}

	public String getRoleSelectQuery() {
		return roleSelectQuery;
	}

	public void setRoleSelectQuery(String roleSelectQuery) {
		this.roleSelectQuery = roleSelectQuery;
	}

	public String getMemberOfSelectQuery() {
		return memberOfSelectQuery;
	}

	public void setMemberOfSelectQuery(String memberOfSelectQuery) {
		this.memberOfSelectQuery = memberOfSelectQuery;
	}

	public String getAutoshareSelectQuery() {
		return autoshareSelectQuery;
	}

	public void setAutoshareSelectQuery(String autoshareSelectQuery) {
		this.autoshareSelectQuery = autoshareSelectQuery;
	}

	public String getVideoshareSelectQuery() {
		return videoshareSelectQuery;
	}

	public void setVideoshareSelectQuery(String videoshareSelectQuery) {
		this.videoshareSelectQuery = videoshareSelectQuery;
	}

	public String getIncidentshareSelectQuery() {
		return incidentshareSelectQuery;
	}

	public void setIncidentshareSelectQuery(String incidentshareSelectQuery) {
		this.incidentshareSelectQuery = incidentshareSelectQuery;
	}

	public String getSupervisedSelectQuery() {
		return supervisedSelectQuery;
	}

	public void setSupervisedSelectQuery(String supervisedSelectQuery) {
		this.supervisedSelectQuery = supervisedSelectQuery;
	}

	public String getWifiNetworkSelectQuery() {
		return wifiNetworkSelectQuery;
	}

	public void setWifiNetworkSelectQuery(String wifiNetworkSelectQuery) {
		this.wifiNetworkSelectQuery = wifiNetworkSelectQuery;
	}

	/**
	 * Returns the map itself, not a copy, so changes a caller makes to it are seen by this object.
	 */
	public Map<String, String> getDefaultValues() {
		return defaultValues;
	}

	/**
	 * Builds the lookup in a new map and then swaps it in whole, so a map obtained earlier from
	 * getDefaultValues no longer reflects this object afterwards. With an empty defaults list it
	 * returns early and leaves the current map untouched.
	 */
	public void mapDefaultValues() {
		if (defaults.isEmpty()) {
			return;
		}

		// A column given twice keeps its last value, and a default without a value maps to null.
		Map<String, String> values = new HashMap<>();
		defaults.forEach(d -> values.put(d.getColumn(), d.getValue()));
		defaultValues = values;
	}


}
