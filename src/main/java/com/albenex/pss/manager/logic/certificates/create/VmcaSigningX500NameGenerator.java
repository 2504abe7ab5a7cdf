/*
 * Produces the subject name for the VMCA signing certificate. It takes the base X500NameGenerator
 * components, adds a fixed common name, and converts the map into a Bouncy Castle X500Name.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.csrgeneration.X500NameGenerator;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Generates an X500 Name for the VMCA signing certificate.
 *
 */
public class VmcaSigningX500NameGenerator extends X500NameGenerator {

	public VmcaSigningX500NameGenerator(X500NamePartProvider x500NamePartProvider) {
		super(x500NamePartProvider);
	}

	@Override
	public Map<String, String> generate() {
		HashMap<String, String> x500Name = new HashMap<>();
		addCommonComponents(x500Name);
		// Set after the common components, so it overrides any CN they contain.
		x500Name.put("CN", "VMA signing");
		return x500Name;
	}

	public X500Name generateX500Name() {
		X500NameBuilder principalBuilder = new X500NameBuilder();
		// Attribute names that BCStyle cannot map to an OID are skipped, and RDN order follows
		// HashMap iteration.
		for (Map.Entry<String, String> entry : generate().entrySet()) {
			ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
			if (oid != null) {
				principalBuilder.addRDN(oid, entry.getValue());
			}
		}
		return principalBuilder.build();
	}
}
