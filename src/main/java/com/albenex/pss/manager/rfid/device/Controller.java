package com.albenex.pss.manager.rfid.device;

/**
 * Marks the controller of a device that touch assign can hand to an operator.
 */
public interface Controller {
}
