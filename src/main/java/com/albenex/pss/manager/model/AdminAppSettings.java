package com.albenex.pss.manager.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The settings the admin console's settings dialog edits (the site manager connection and the web server's
 * listen addresses), passed between the server session and the console: a copy of the server's Settings that
 * the dialog's tabs change before it is sent back with PssServerSession.updateSettings. Settings itself is not
 * serializable, so only the parts the dialog edits cross the connection.
 */
public class AdminAppSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Settings settings;

	public AdminAppSettings(Settings settings) {
		this.settings = settings;
	}

	public Settings getSettings() {
		return settings;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeBoolean(settings.getVdsConnectToServer());
		out.writeObject(settings.getCvmHost());
		out.writeObject(settings.getCvmPort());
		out.writeBoolean(settings.getCvmUseSsl());
		out.writeObject(settings.getVdsSiteIdentifier());
		out.writeObject(settings.getVdsSitePassword());
		out.writeBoolean(settings.getVdsFetchSiteSecret());
		out.writeObject(settings.getWebServerConfig());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		settings = new Settings();
		settings.updateVdsSiteSettings(in.readBoolean(), (String) in.readObject(), (Integer) in.readObject(), in.readBoolean(),
				(String) in.readObject(), (String) in.readObject(), in.readBoolean());
		settings.setWebServerConfig((WebServerConfig) in.readObject());
	}
}
