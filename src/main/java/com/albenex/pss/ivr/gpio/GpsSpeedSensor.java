/*
 * Gauge sensor fed by parsed NMEA lines. Each line whose fix has a speed sets the numeric value in
 * the configured units, and any other line sets it to null. The unit string is parsed once, in the
 * constructor.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.gps.LocalGpsSourceParsedNmeaListener;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GpsSpeedUnit;
import com.albenex.pss.manager.util.NMEAParsedLine;

import java.util.concurrent.ScheduledExecutorService;

public class GpsSpeedSensor extends BaseLocalSensor implements LocalGpsSourceParsedNmeaListener {

    private GpsSpeedUnit sensorUnits;

    public GpsSpeedSensor(ScheduledExecutorService executor, String name, String displayName, String units) {
        super(executor, name, displayName, null);
        this.sensorUnits = parseUnits(units);
    }

    @Override
    public IvrPlatformConfigDto.SensorType getType() {
        return IvrPlatformConfigDto.SensorType.GAUGE;
    }

    @Override
    public void receiveParsedNmeaLine(NMEAParsedLine line) {
        GeoFix fix = line.fix;
        if (fix != null && fix.hasSpeed()) {
            setNumericValue(fix.getSpeed(sensorUnits));
        } else {
            // A line with no fix or no speed clears the value rather than keeping the last speed.
            setNumericValue(null);
        }
    }

    private GpsSpeedUnit parseUnits(String units) {
        if (units == null) {
            return GpsSpeedUnit.MPH;
        }

        // Matching ignores case, so "KPH" and "kph" both give KPH; a null string has already
        // defaulted to MPH.
        String lowerUnits = units.toLowerCase();

        switch (lowerUnits) {
        case "mps":
            return GpsSpeedUnit.MPS;
        case "kph":
            return GpsSpeedUnit.KPH;
        case "mph":
            return GpsSpeedUnit.MPH;
        case "knots":
            return GpsSpeedUnit.KNOTS;
        default:
            // An unrecognised unit throws an Error out of the constructor, so no sensor is
            // created.
            throw new Error("Unrecognised GPS speed units: " + units);
        }
    }
}
