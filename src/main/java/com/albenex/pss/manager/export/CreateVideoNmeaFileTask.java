/*
 * Supplies the NMEA track task with the geo fixes stored for one video. The fixed progress name
 * goes to the parent, and findFixes queries the thread context's database for that video.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;

import java.util.List;

/**
 * The GPS track of a video as an NMEA file.
 */
public class CreateVideoNmeaFileTask extends CreateNmeaFileTask {

    private final VideoFile video;

    public CreateVideoNmeaFileTask(ExportTaskHelper helper, VideoFile video) {
        super(helper, "Creating video GPS track");
        this.video = video;
    }

    @Override
    protected List<GeoFixEntry> findFixes(PssHibernateThreadContext ctxt) {
        return ctxt.db.geoFixEntries.find(video, 0L);
    }
}
