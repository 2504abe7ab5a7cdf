/*
 * Renames nominitim_server_url and nominitim_api_key in the settings table to nominatim_server_url
 * and nominatim_api_key while settings is restructured. All other columns keep the superclass
 * answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class UpdateSettingsFixNominatimFields extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "nominitim_server_url")) return "nominatim_server_url";
        if (column.namesMatch(table, "settings", "nominitim_api_key")) return "nominatim_api_key";
        
        return super.getRenamedColumnName(table, column);
    }
    
    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("settings");
    }

}
