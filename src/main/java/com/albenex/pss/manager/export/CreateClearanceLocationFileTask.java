package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

/**
 * The location track uploaded with a file to the clearance service: a JSON array of the location
 * fixes, each with its time (UTC, ISO 8601), its offset in milliseconds from the file's start,
 * latitude and longitude, and speed (knots) and bearing when known.
 */
public abstract class CreateClearanceLocationFileTask extends CreateTextFileTask {

    private final Date start;

    protected CreateClearanceLocationFileTask(ExportTaskHelper helper, Date start) {
        super(helper, "Creating location file", ".json");
        this.start = start;
    }

    protected abstract List<GeoFixEntry> findFixes(PssHibernateThreadContext ctxt);

    @Override
    protected String createContent() {
        List<GeoFixEntry> fixes;
        try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext()) {
            fixes = findFixes(ctxt);
        }
        JsonArray result = new JsonArray();
        for (GeoFixEntry e : fixes) {
            GeoFix fix = e.getFix();
            if (fix == null || e.getTimeStamp() == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("time", e.getTimeStamp().toInstant().toString());
            if (start != null) {
                o.addProperty("offset", e.getTimeStamp().getTime() - start.getTime());
            }
            o.addProperty("latitude", fix.getLat());
            o.addProperty("longitude", fix.getLng());
            if (fix.hasSpeed()) {
                o.addProperty("speed", fix.getSpeedKnots());
            }
            if (fix.hasBearing()) {
                o.addProperty("bearing", fix.getBearing());
            }
            result.add(o);
        }
        return result.toString();
    }
}
