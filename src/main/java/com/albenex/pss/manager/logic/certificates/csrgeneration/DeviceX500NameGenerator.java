package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The subject of a device's certificate: the device id as common name, the organisation parts, and
 * the device's serial as user id.
 */
public class DeviceX500NameGenerator extends X500NameGenerator {

    private final String did;

    private final String serial;

    public DeviceX500NameGenerator(X500NamePartProvider x500NamePartProvider, String did, String serial) {
        super(x500NamePartProvider);
        this.did = did;
        this.serial = serial;
    }

    @Override
    public Map<String, String> generate() {
        Map<String, String> x500Name = new HashMap<>();
        x500Name.put("CN", did);
        addCommonComponents(x500Name);
        x500Name.put("UID", serial);
        return x500Name;
    }
}
