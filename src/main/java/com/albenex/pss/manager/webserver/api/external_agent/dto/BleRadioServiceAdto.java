package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * DTO to control BLE Radio service.
 */
public class BleRadioServiceAdto {
    
    /**
     * {@code null} to avoid altering the configuration of the enable/disable toggle.
     */
    public Boolean enable;
}
