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
 * One CSV or spreadsheet file to import, bound from a "file" element of the configuration: its
 * path, optional comma-separated column headers (for files without a header row) and default
 * column values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileData {

	@XmlElement
	private String path;

	@XmlElement
	private String headers;

	@XmlElementWrapper(name = "defaults")
	@XmlElement(name = "default")
	private List<Default> defaults = new ArrayList<>();

	/**
	 * Filled by mapDefaultValues from the defaults list.
	 */
	private Map<String, String> defaultValues = new HashMap<>();

	public String getPath() {
		return path;
	}

	public String getHeaders() {
		return headers;
	}

	/**
	 * The live map of column to default value that mapDefaultValues last built.
	 */
	public Map<String, String> getDefaultValues() {
		return defaultValues;
	}

	/**
	 * Builds the default values from the defaults list; must run after unmarshalling. With no
	 * defaults the map is left as it is.
	 */
	public void mapDefaultValues() {
		if (defaults.isEmpty()) {
			return;
		}
		Map<String, String> values = new HashMap<>();
		defaults.forEach(d -> values.put(d.getColumn(), d.getValue()));
		defaultValues = values;
	}
}
