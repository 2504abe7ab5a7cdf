/*
 * Upgrade step with no column defaults that declares two added schema objects, device_saved_search
 * and dock_controller_saved_search, through the base class hook.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceAndDockControllerSavedSearch extends SimpleUpgrader {
    public AddDeviceAndDockControllerSavedSearch() {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("device_saved_search", "dock_controller_saved_search");
    }
}
