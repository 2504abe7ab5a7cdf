/*
 * Registers certificate as an added object, building on AbstractUpgrader rather than
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddCertificatesTable extends AbstractUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return super.namesOfAddedObjects( "certificate" );
	}
	
}
