/*
 * Holds one CA metadata value, vmaCa, with equality and hash code based on it alone, so instances
 * whose vmaCa values are equal, or both null, compare equal.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;

import java.util.Objects;

public class CvmVmCaConfiguration {
	public CertificateConfigurationMetadata.CaMetadata vmaCa;

	@Override
	public boolean equals(Object o) {
		if (o instanceof CvmVmCaConfiguration that) {
			return Objects.equals(this.vmaCa, that.vmaCa);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(vmaCa);
	}
}
