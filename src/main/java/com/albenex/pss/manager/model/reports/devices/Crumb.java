package com.albenex.pss.manager.model.reports.devices;

/**
 * One link of the breadcrumb trail shown on the HTML report pages: the page's file name and its
 * label.
 */
public class Crumb {
	private final String path;
	private final String name;

	public Crumb(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
}
