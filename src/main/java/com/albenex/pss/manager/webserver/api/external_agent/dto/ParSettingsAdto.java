package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The settings of the first generation of PAR (peripheral activated recording) beacons on a device's Bluetooth (part of BleSettingsAdto). The server sets none of it yet, so it is left out of what is sent; the fields follow when the server fills them. Sent only when a profile sets them.
 */
public class ParSettingsAdto {
}
