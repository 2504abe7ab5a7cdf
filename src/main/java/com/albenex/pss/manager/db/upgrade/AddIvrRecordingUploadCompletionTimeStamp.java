/*
 * Adds an upload_completion_time_stamp column to ivr_recording with a null default, then stamps
 * recordings already uploaded.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddIvrRecordingUploadCompletionTimeStamp extends SimpleUpgrader {
    public AddIvrRecordingUploadCompletionTimeStamp() {
        super(new DefaultValueSet.DefaultValueEntry("ivr_recording", "upload_completion_time_stamp", null));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Runs after the superclass step adds the column. It fills only rows whose state holds the
        // ordinal of UPLOADED; other states keep null.
        sql.addExecute("update ivr_recording set upload_completion_time_stamp = " + D.now() + " where state = " + IvrRecording.IvrRecordingState.UPLOADED.ordinal());
    }
}
