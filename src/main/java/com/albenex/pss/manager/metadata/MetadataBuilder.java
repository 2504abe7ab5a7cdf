package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the shared metadata (devices, basestations, operators) for one metadata stream, handing
 * out the same object for the same entity so that the stream's "ref" Gson writes it once
 * (see {@link MetadataGsonBuilder#createRefGson()}).
 */
public class MetadataBuilder {

    private final Map<String, DeviceMetadata> devices = new HashMap<>();
    private final Map<Integer, BasestationMetadata> basestations = new HashMap<>();
    private final Map<String, DeviceOperatorMetadata> operators = new HashMap<>();

    public MetadataBuilder() {
    }

    /** Null for a null device. */
    public DeviceMetadata getDeviceMetadata(Device device) {
        if (device == null) {
            return null;
        }
        return devices.computeIfAbsent(device.getLongId(),
            id -> new DeviceMetadata(device.getLongId(), device.getShortId(), device.getRandomId(), device.isSource()));
    }

    /** Null for a null basestation. */
    public BasestationMetadata getBasestationMetadata(Basestation basestation) {
        if (basestation == null) {
            return null;
        }
        return basestations.computeIfAbsent(basestation.getRandomId(), id -> new BasestationMetadata(basestation));
    }

    /** Null for a null operator. */
    public DeviceOperatorMetadata getDeviceOperatorMetadata(PssUserOrGroup operator) {
        if (operator == null) {
            return null;
        }
        return operators.computeIfAbsent(PssUserOrGroup.getLowerUserName(operator), name -> new DeviceOperatorMetadata(operator));
    }
}
