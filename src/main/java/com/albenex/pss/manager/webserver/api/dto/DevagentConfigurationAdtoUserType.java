package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;

/**
 * Stores the streaming server settings ({@link DevagentConfigurationAdto}) as JSON in one column.
 */
public class DevagentConfigurationAdtoUserType extends JsonUserType<DevagentConfigurationAdto> {

    public DevagentConfigurationAdtoUserType() {
        super(DevagentConfigurationAdto.class);
    }
}
