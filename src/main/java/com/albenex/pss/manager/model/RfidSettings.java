package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.hibernate.JsonUserType;

import lombok.EqualsAndHashCode;

/**
 * How docked RFID readers read tags, stored as one JSON column of the settings row: either the legacy single
 * mode/key/mask values of the init settings, or one mapping per tag type.
 */
@EqualsAndHashCode
public class RfidSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class RfidSettingsUserType extends JsonUserType<RfidSettings> {
		public RfidSettingsUserType() {
			super(RfidSettings.class);
		}
	}

	public boolean useLegacySettings;
	public List<RfidTagTypeMapping> rfidTagTypeMappings = new ArrayList<>();
}
