/*
 * Supplies the clearance location file task with the geo fixes stored for one video. The start
 * date goes to the parent, and the fixes are looked up through the thread context's database
 * whenever findFixes is called.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;
import java.util.List;

/** The clearance location file of a video. */
public class CreateVideoClearanceLocationFileTask extends CreateClearanceLocationFileTask {

    private final VideoFile video;

    public CreateVideoClearanceLocationFileTask(ExportTaskHelper helper, Date start, VideoFile video) {
        super(helper, start);
        this.video = video;
    }

    @Override
    protected List<GeoFixEntry> findFixes(PssHibernateThreadContext ctxt) {
        return ctxt.db.geoFixEntries.find(video, 0L);
    }
}
