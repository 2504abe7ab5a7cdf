package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Values a client needs to fill in family-specific defaults of a device profile, laid out like
 * DeviceProfileConfiguration (one block under the family's name). Only the VB 400 has any.
 */
public class DeviceProfileDefaults {

	@SerializedName("VB_400")
	public VB400DeviceProfileDefaults vb400;

	public static DeviceProfileDefaults forFamily(DeviceProfileFamily family) {
		DeviceProfileDefaults defaults = new DeviceProfileDefaults();
		if (family == DeviceProfileFamily.VB_400) {
			defaults.vb400 = new VB400DeviceProfileDefaults();
		}
		return defaults;
	}

	public JsonObject toJsonObject() {
		return ConfigGsonBuilder.createSimpleGson().toJsonTree(this).getAsJsonObject();
	}
}
