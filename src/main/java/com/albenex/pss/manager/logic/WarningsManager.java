/*
 * Declares how warnings are handled: listing the warnings of a given subtype, listing the remote
 * warnings of one site account, and adding or clearing a single warning.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

import java.util.List;

public interface WarningsManager {
    <T extends Warning> List<T> getWarnings(Class<T> warningClass);
    List<RemoteWarning> getWarnings(VdsSiteAccount account);
    void clearWarning(Warning warning);
    void addWarning(Warning warning);
}
