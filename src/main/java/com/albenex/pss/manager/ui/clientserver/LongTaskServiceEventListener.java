/*
 * Callback contract that takes a client task id and receives long-task service events.
 */
package com.albenex.pss.manager.ui.clientserver;

import com.albenex.pss.manager.clientserver.LongTaskServiceEvent;

public interface LongTaskServiceEventListener {
    void setClientTaskId(long taskId);
    void receiveLongTaskEvent(LongTaskServiceEvent event);
}
