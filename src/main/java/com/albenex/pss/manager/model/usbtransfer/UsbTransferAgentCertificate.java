package com.albenex.pss.manager.model.usbtransfer;

import java.math.BigInteger;
import java.time.Instant;

/**
 * The certificate issued to a USB transfer agent: the PEM encoded certificate, its serial number, the subject's
 * common name and the end of its validity.
 */
public record UsbTransferAgentCertificate(String certificatePem, BigInteger serialNumber, String commonName,
		Instant notAfter) {
}
