package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The automatic gain control a device applies when playing audio back (part of DeviceUiSettingsAdto). The server sets none of it yet, so it is left out of what is sent; the fields follow when the server fills them. Sent only when a profile sets it.
 */
public class AgcSettingsAdto {
}
