/*
 * Upgrade step adding three VDS certificate settings, the certificate bytes, its passphrase and
 * its alias, each defaulting to null, so after the upgrade no certificate is set until one is
 * stored.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsCertificateSettings extends SimpleUpgrader {
    public AddVdsCertificateSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "vds_certificate_bytes", null),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_certificate_passphrase", null),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_certificate_alias", null)
        );
    }
}
