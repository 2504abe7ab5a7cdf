/*
 * Keeps this core's database ID and primary flag in a small properties file. Getters read only the
 * in-memory properties, so nothing comes from disk until load is called. Setters reach the file
 * only when save rewrites it whole.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.InitSettingsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GridMasterProperties {
	public static final String FILENAME = "master.txt";
	
	private static final String PROP_ID = "id";
	private static final String PROP_PRIMARY = "primary";
	
	private final File file;
	private final InitSettingsConfig properties = new InitSettingsConfig();

	public GridMasterProperties(File file) throws IOException {
		this.file = file;
	}

	public void load() throws IOException {
		properties.load(file);
	}
	
	public Long getId() {
		// Null when the file has no ID, which GridCoreLogic treats as a record not yet created.
		return properties.getLongProperty(PROP_ID, null);
	}

	public boolean getPrimary() {
		// False when the file has no primary entry.
		return properties.getProperty(PROP_PRIMARY, false);
	}

	public void setId(long id) {
		properties.setProperty(PROP_ID, String.valueOf(id));
	}

	public void setPrimary(boolean primary) {
		properties.setProperty(PROP_PRIMARY, String.valueOf(primary));
	}
	
	public void save() throws IOException {
		try(FileOutputStream fos = new FileOutputStream(file)) {
			properties.store(fos, "VideoManager Grid master node configuration. DO NOT MODIFY.");
		}
	}
}
