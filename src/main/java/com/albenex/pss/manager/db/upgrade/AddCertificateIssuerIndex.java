/*
 * Upgrade step, built directly on AbstractUpgrader, that only marks the certificate table for
 * reindexing.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddCertificateIssuerIndex extends AbstractUpgrader {

    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("certificate");
    }
}
