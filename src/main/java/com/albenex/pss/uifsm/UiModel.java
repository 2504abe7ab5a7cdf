package com.albenex.pss.uifsm;

import java.util.List;

/**
 * The user interface state machine sent to a device: its operational models.
 */
public class UiModel {
    /** What a device reports about the UI schema it understands. */
    public static class DeviceUiSchemaInfo {
        /** A hash of the schema versions the device is compatible with. */
        public Integer compatibilityHash;
    }

    public List<OperationalModel> models;
}
