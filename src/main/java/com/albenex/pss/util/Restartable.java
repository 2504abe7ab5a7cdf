/*
 * Contract for components that can be stopped and started again.
 */
package com.albenex.pss.util;

public interface Restartable {
    void stop();
    void restart();
}
