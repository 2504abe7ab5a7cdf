package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Whether a device broadcasts the holster-aware events of a Yardarm holster to peripherals (part of BleSettingsAdto). The server sets none of it yet, so it is left out of what is sent; the fields follow when the server fills them. Sent only when a profile sets it.
 */
public class YardarmHolsterAwareBroadcastSettingsAdto {
}
