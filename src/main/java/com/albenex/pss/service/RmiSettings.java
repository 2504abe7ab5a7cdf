package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where the service's RMI object is reached, read from rmi-settings.txt in the configuration
 * folder (properties "host", "port" and "ssl"); without the file, the local host on the default
 * RMI port.
 */
public class RmiSettings {

    private static final Log LOG = Log.makeLog();

    private final TypedProperties properties = new TypedProperties();

    public RmiSettings() {
        try {
            File f = OsUtil.getRmiConfigFile();
            if (f.isFile()) {
                try (InputStream is = new FileInputStream(f)) {
                    properties.load(is);
                }
            }
        } catch (IOException e) {
            LOG.warn("Can't read the RMI settings: %s", e.getMessage());
        }
    }

    public ServerAddress getRmiServiceAddress() {
        return new ServerAddress(properties.getProperty("host", "127.0.0.1", true),
                properties.getIntegerProperty("port", InitSettings.DEFAULT_PSS_SERVICE_PORT),
                properties.getProperty("ssl", false));
    }
}
