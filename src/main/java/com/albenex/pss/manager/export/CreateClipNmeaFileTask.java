/*
 * Feeds an incident clip's location fixes to the base class, which writes them as $GPRMC
 * sentences.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.List;

/**
 * The GPS track of an incident clip as an NMEA file.
 */
public class CreateClipNmeaFileTask extends CreateNmeaFileTask {

    private final IncidentVideoClip clip;

    public CreateClipNmeaFileTask(ExportTaskHelper helper, IncidentVideoClip clip) {
        super(helper, "Creating clip GPS track");
        this.clip = clip;
    }

    @Override
    protected List<GeoFixEntry> findFixes(PssHibernateThreadContext ctxt) {
        // Matches the clip's clearance location query, so the NMEA and JSON tracks agree.
        return ctxt.db.geoFixEntries.find(clip, 0L);
    }
}
