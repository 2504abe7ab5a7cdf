package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * Marks a cloud service failure that is worth retrying after a backoff delay, such as a request
 * that timed out.
 */
public interface WithBackoff {
}
