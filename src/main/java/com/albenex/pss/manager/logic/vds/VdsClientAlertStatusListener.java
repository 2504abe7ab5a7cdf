package com.albenex.pss.manager.logic.vds;

import java.util.Date;

/**
 * Told whether this site's connection to the central server works, and when it last did.
 */
public interface VdsClientAlertStatusListener {

    void vdsConnectionAlertState(boolean connectionOkay, Date lastConnectedTime);
}
