/*
 * Adds five static network columns to device: ip, mask, gateway, dns_server1 and dns_server2. Each
 * defaults to null, so existing device rows carry no static address values.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddStaticDeviceIpAddress extends SimpleUpgrader {
    public AddStaticDeviceIpAddress() {
        super(new DefaultValueSet.DefaultValueEntry("device", "ip", null),
                new DefaultValueSet.DefaultValueEntry("device", "mask", null),
                new DefaultValueSet.DefaultValueEntry("device", "gateway", null),
                new DefaultValueSet.DefaultValueEntry("device", "dns_server1", null),
                new DefaultValueSet.DefaultValueEntry("device", "dns_server2", null));
    }
}
