package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The image settings of a device's camera (part of PssxAvSettingsAdto). The server sets none of it yet, so it is left out of what is sent; the fields follow when the server fills them. Sent only when a profile sets them.
 */
public class PssxImageSettingsAdto {
}
