package com.albenex.pss.manager.logic.device;

/**
 * Told when a command sent to an external agent device has finished: the error message is null
 * when the command succeeded, otherwise it says why it was abandoned or failed.
 */
public interface ExternalAgentCommandListener {
    void complete(String did, String errorMessage);
}
