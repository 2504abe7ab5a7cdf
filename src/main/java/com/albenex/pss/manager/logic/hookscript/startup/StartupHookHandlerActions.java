package com.albenex.pss.manager.logic.hookscript.startup;

import com.albenex.pss.manager.model.LogicInitDetails;
import com.albenex.pss.manager.model.monitor.SystemWarning;

/**
 * Interface to isolate {@link StartupHookHandler} from host class
 */
public interface StartupHookHandlerActions {

    void updateInitDetails(LogicInitDetails.InitDetailsStatus status, String string);

    void addWarning(SystemWarning warning);

}
