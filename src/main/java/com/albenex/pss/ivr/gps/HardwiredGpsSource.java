/*
 * Simulated GPS source that, every two seconds, builds an RMC sentence for a point moving round a
 * circle and feeds it through receivedLine. The start and end entries are both RMC, so each
 * sentence forms its own block.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.util.NMEAParser;
import com.albenex.pss.util.Log;

import java.util.Date;

public class HardwiredGpsSource extends BaseGpsSource {

    private static final Log LOG = Log.makeLog();

    private double lat;
    private double lng;
    private double radius;
    private double angularVelocity;

    public HardwiredGpsSource(double lat, double lng,
                              double radius, double angularVelocity) {
        super("RMC", "RMC", true);
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.angularVelocity = angularVelocity;
    }

    @Override
    protected void readerThread() {

        try {
            while (!shouldStop()) {
                // angularVelocity is in radians per second, and the angle wraps to [0, 2π). At
                // angle π/2 the point is (lat + radius, lng) and the last argument is 360 - 90 =
                // 270; angle 0 gives 0 rather than 360.
                double angle = (System.currentTimeMillis() * angularVelocity / 1000) % (2 * Math.PI);
                GeoFix fix = new GeoFix(
                        lat + radius * Math.sin(angle),
                        lng + radius * Math.cos(angle),
                        17d,
                        angle == 0 ? 0 : (360 - (angle * 180 / Math.PI))
                );
                GeoFixEntry geoEntry = new GeoFixEntry(null, null, null, new Date(), fix);
                String line = NMEAParser.toRMCSentence(geoEntry);
                receivedLine(line);
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            if (!shouldStop()) {
                LOG.error(e, "Error in hardwired GPS source");
            }
        }
    }
}
