/*
 * Kinds of location an AuditLocation can record.
 */
package com.albenex.pss.manager.model;

public enum AuditLocationType {
    Unknown, Usb, WiFi, DockController, TransferStation, UsbBase, Calipsa, SmartDock
}
