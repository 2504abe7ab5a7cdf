package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the USB transfer settings: whether it is on, the evidence management system's
 * addresses and connection string, and whether the caller may export the agent configuration.
 */
public class UsbTransferConfigAdto extends BaseSettingsAdto {

    public boolean enabled;
    public String ecmsUrl;
    public String ecmsInternalUrl;
    public String ecmsConnectionString;
    public boolean canExport;

    public UsbTransferConfigAdto() {
    }

    public UsbTransferConfigAdto(Settings settings, boolean readOnly, boolean canExport) {
        super(settings, readOnly);
        UsbTransferConfig config = settings.getUsbTransferConfig();
        if (config != null) {
            this.enabled = config.enabled;
            this.ecmsUrl = config.ecmsUrl;
            this.ecmsInternalUrl = config.ecmsInternalUrl;
            this.ecmsConnectionString = config.ecmsConnectionString;
        }
        this.canExport = canExport;
    }
}
