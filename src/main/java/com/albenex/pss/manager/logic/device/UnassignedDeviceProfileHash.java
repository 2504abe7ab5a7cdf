package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.Objects;

/**
 * The hash of the user interface an unassigned device gets for its family, layout, UI
 * capabilities and UI schema, so a device can tell whether the unassigned profile it holds is
 * current.
 */
public class UnassignedDeviceProfileHash {
	public final Integer hash;

	public UnassignedDeviceProfileHash(UiModel.DeviceUiSchemaInfo schemaInfo, PssUiCapabilities uiCaps, DeviceProfileFamily family,
			DeviceUiLayout layout, UiModel fsm) {
		// Only values with a stable hash (strings and numbers) go in, so the hash is the same after a
		// restart.
		String uiCapsJson = uiCaps == null ? null : MetadataGsonBuilder.createSimpleGson().toJson(uiCaps);
		String fsmJson = fsm == null ? null : MetadataGsonBuilder.createSimpleGson().toJson(fsm);
		this.hash = Objects.hash(schemaInfo == null ? null : schemaInfo.compatibilityHash, uiCapsJson,
				family == null ? null : family.name(), layout == null ? null : layout.name(), fsmJson);
	}
}
