/*
 * Parses a field trip metadata JSON file through JsonFilePipeProcessor, passing it the file name,
 * a size cap of 100000, the target class and a label. Each parsed object is merged into the device
 * given at construction.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;

public class PssFieldTripProcessor extends JsonFilePipeProcessor<DeviceFieldTripMetadata> {
    private static final int MAX_FIELD_TRIP_SIZE = 100000;

    private Logic logic;
    private Device device;

    public PssFieldTripProcessor(Logic logic, Device device, String fileName) {
        super(fileName, MAX_FIELD_TRIP_SIZE, DeviceFieldTripMetadata.class, "field trip metadata");
        this.logic = logic;
        this.device = device;
    }

    @Override
    protected void processObject(DeviceFieldTripMetadata fieldTrip) {
        logic.mergeDeviceFieldTrip(device, fieldTrip, null);
    }
}
