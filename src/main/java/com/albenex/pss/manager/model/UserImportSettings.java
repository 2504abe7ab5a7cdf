package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.UserImportSettingsAdto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * The settings of the scheduled user import: the import tool's XML configuration, what to do with users missing
 * from or excluded by the imported files, the uploaded files and the schedule. Kept as JSON in one settings column.
 */
@EqualsAndHashCode
public class UserImportSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class UserImportSettingsUserType extends JsonUserType<UserImportSettings> {
		public UserImportSettingsUserType() {
			super(UserImportSettings.class);
		}
	}

	public String configuration;
	public String handleMissingData;
	public String excludeData;
	public List<UserImportSettingsAdto.UserImportFileDataAdto> files = new ArrayList<>();
	public String userImportSchedule;

	/** No configuration, no files and no schedule. */
	public static UserImportSettings getDefault() {
		return new UserImportSettings();
	}
}
