package com.albenex.pss.manager.ui;

import java.util.EventListener;

/**
 * Told about events of the console as a whole.
 */
public interface UiListener extends EventListener {

    /**
     * The console is closing; windows should release what they hold and close.
     */
    void uiShuttingDown(Ui ui);
}
