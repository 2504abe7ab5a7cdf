package com.albenex.pss.manager.model.usbtransfer;

/** SKELETON */
public class UsbTransferAgentCertificate {
}
