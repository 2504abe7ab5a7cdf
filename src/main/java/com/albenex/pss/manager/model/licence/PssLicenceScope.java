/*
 * Limits where and when a licence applies: hardware ids, web addresses, basestation ids, platform
 * serials, customer name, date range, validity days and dev flag.
 */
package com.albenex.pss.manager.model.licence;

import java.util.Date;
import java.util.List;

public class PssLicenceScope {
    public static final int FIRST_VERSION_LEVEL = 1;
    public static final int CONNECT_VERSION_LEVEL = 2;
    /**
     * The current level equals CONNECT_VERSION_LEVEL, 2.
     */
    public static final int CURRENT_SCOPE_LEVEL = CONNECT_VERSION_LEVEL;

    public Integer level;
    public List<String> hardwareIds;
    public List<String>publicWebAddresses;
    public String customerName;
    public List<String> basestationIds;
    public Date startDate;
    public Date expiryDate;
    public Integer validForDays;
    public List<String> platformSerials;
    public Boolean dev;

    public boolean hasWebAddressScope() {
        // False for a null or empty list.
        return (null != publicWebAddresses && !publicWebAddresses.isEmpty());
    }
}
