/*
 * Upgrade step that gives installation_flags fill_missing_incident_signatures a default of true
 * and does no other upgrade work.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFillMissingIncidentSignatureToInstallationFlags extends SimpleUpgrader {

    public AddFillMissingIncidentSignatureToInstallationFlags() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "fill_missing_incident_signatures", true));
    }
}
