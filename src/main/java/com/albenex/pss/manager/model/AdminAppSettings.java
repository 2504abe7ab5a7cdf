package com.albenex.pss.manager.model;

import java.io.Serializable;

/**
 * The settings the admin console's settings dialog edits (the site manager connection and the web server's
 * listen addresses), passed between the server session and the console: a copy of the server's Settings that
 * the dialog's tabs change before it is sent back with PssServerSession.updateSettings.
 */
public class AdminAppSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Settings settings;

	public AdminAppSettings(Settings settings) {
		this.settings = settings;
	}

	public Settings getSettings() {
		return settings;
	}
}
