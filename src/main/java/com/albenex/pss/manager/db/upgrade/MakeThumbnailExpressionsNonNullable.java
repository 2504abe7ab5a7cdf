/*
 * Replaces null thumbnail expressions in settings with empty strings before settings is
 * reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class MakeThumbnailExpressionsNonNullable extends SimpleUpgrader {

	public MakeThumbnailExpressionsNonNullable() {
		super();
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("settings");
	}
	
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
    	// Only thumbnail_expression_audio is checked in the old schema, and the pdf and other
    	// updates run under that same check. When the audio column is absent, none of the three
    	// updates run, but the superclass step still does.
    	if(doesOldColumnExist("settings", "thumbnail_expression_audio")) {
    		sql.addExecute("update settings set thumbnail_expression_audio = '' where thumbnail_expression_audio is null");
    		sql.addExecute("update settings set thumbnail_expression_pdf = '' where thumbnail_expression_pdf is null");
    		sql.addExecute("update settings set thumbnail_expression_other = '' where thumbnail_expression_other is null");
    	}
        super.doPreUpgradeOperations(sql);
    }	
}
