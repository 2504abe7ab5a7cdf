package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;

/**
 * The VMA certificate authority that a central video manager hands to the sites whose VMA CA it drives.
 */
public class CvmVmaCaConfiguration {
	public CertificateConfigurationMetadata.CaMetadata vmaCa;
}
