/*
 * Runs its two update statements first and then the superclass post-upgrade work. The constructor
 * passes an installation_flags entry for done_hw_rev_upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

/**
 * Replaces the "hipss" hardware revision name with "pss3" on devices and on
 * pss3 device images.
 *
 */
public class UpgradeHwRevs extends SimpleUpgrader {

    public UpgradeHwRevs() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "done_hw_rev_upgrade", true));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        
        // Only revisions that start with hipss are touched, but replace swaps every occurrence
        // within them, so 'hipss-b' becomes 'pss3-b'.
        String devs = "update device set hw_rev = replace(hw_rev,'hipss','pss3') where hw_rev like 'hipss%'";
        sql.addExecute(devs);
        
        // Every pss3-type image is updated; replace leaves rows without hipss unchanged.
        String images = "update device_image set hw_revisions = replace(hw_revisions,'hipss','pss3')"
                + " where image_type = " + DeviceImage.DeviceImageType.pss3.ordinal();
        sql.addExecute(images);
        
        super.doPostUpgradeOperations(sql);
    }
}
