/*
 * Supplies an incident clip's location fixes to the base class, which builds the clearance
 * service's JSON track; the start date passed through sets each fix's offset.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.Date;
import java.util.List;

/** The clearance location file of an incident clip. */
public class CreateClipClearanceLocationFileTask extends CreateClearanceLocationFileTask {

    private final IncidentVideoClip clip;

    public CreateClipClearanceLocationFileTask(ExportTaskHelper helper, Date start, IncidentVideoClip clip) {
        super(helper, start);
        this.clip = clip;
    }

    @Override
    protected List<GeoFixEntry> findFixes(PssHibernateThreadContext ctxt) {
        // This is the same query the clip's NMEA track uses, so both files carry the same fixes.
        return ctxt.db.geoFixEntries.find(clip, 0L);
    }
}
