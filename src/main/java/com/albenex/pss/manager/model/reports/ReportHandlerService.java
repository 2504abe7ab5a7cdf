/*
 * Helpers shared by report writers. They build a video file filter for a time range and resolve
 * basestation names through a cache owned by the caller. They also write CSV rows for related
 * reports and emit periodic flushes with progress updates. The header and detail methods write the
 * same nine columns: user, start and end site, start and end location, badge, start and end time,
 * duration. Their orders must stay in step, or the values land under the wrong headings.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ReportHandlerService {

    private final UiBundle.Accessor uiBundle;

    public ReportHandlerService(@Qualifier("ServerBundle") UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    /**
     * The filter covers the given range, with the given visibility settings, and also takes in
     * pre-recordings.
     */
    public VideoFileFilter getVideoFileFilter(Date start, Date end) {
        VideoFileFilter filter = new VideoFileFilter();
        filter.start = start;
        filter.end = end;
        filter.visibility = new OwnedItemVisibility(null, 0x1f, 0x1f, true);
        filter.includePreRecordings = true;
        return filter;
    }

    /**
     * Returns an empty string when there is no identifier. Otherwise the name is cached in
     * siteMapping, so the first result for an identifier holds for every later call that shares
     * the map. For example, a call with id 7 and a null basestation caches "7", and a later call
     * with the real basestation still returns "7". A local basestation maps to "Central", and any
     * other one to its display name.
     */
    public String getBestBasestationName(Map<Long, String> siteMapping, Basestation basestation, Long basestationIdentifier) {
        String local = "Central";
        if (basestationIdentifier == null) {
            return "";
        } else {
            return siteMapping.computeIfAbsent(basestationIdentifier, l -> {
                if (basestation == null) {
                    return String.valueOf(basestationIdentifier);
                } else if (basestation.isLocal()) {
                    return local;
                } else {
                    return basestation.getDisplayName();
                }
            });
        }
    }

    /**
     * Writes one CSV row in the column order of writeColumnHeadersForRelatedReports.
     */
    public void writeColumnDetailsForRelatedReports (
            CSVWriter writer,
            String username,
            String basestationStart,
            String basestationEnd,
            String locationStart,
            String locationEnd,
            String badgeId,
            String startTime,
            String endTime,
            String duration
    ) {
        List<String> values = new ArrayList<>();
        values.add(username);
        values.add(basestationStart);
        values.add(basestationEnd);
        values.add(locationStart);
        values.add(locationEnd);
        values.add(badgeId);
        values.add(startTime);
        values.add(endTime);
        values.add(duration);

        writer.writeNext(values.toArray(new String[0]));
    }

    /**
     * The headers are localized through the server bundle.
     */
    public void writeColumnHeadersForRelatedReports (CSVWriter writer) {
        List<String> columnHeaders = new ArrayList<>();
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartSite));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndSite));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartLocation));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndLocation));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBadgeId));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportStartTime));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportEndTime));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDuration));

        writer.writeNext(columnHeaders.toArray(new String[0]));
    }

    /**
     * Writes the row every time. It flushes and reports progress only when the caller's processed
     * count is a multiple of 1000, so a count of 2000 yields "Processed 2000 rows...". A count of
     * zero also triggers this, and the caller is responsible for incrementing processed.
     */
    public void writeProcessedRows(ReportSession reportSession, CSVWriter csvWriter, MutableInt processed, List<String> properties) {
        csvWriter.writeNext(properties.toArray(new String[0]));
        if (processed.intValue() % 1000 == 0) {
            try {
                csvWriter.flush();
            } catch (IOException iox) {
                // Wrapping in Error rather than an exception lets the failure pass handlers that
                // catch only Exception.
                throw new Error("Error flushing CSV writer", iox);
            }

            reportSession.progressChanged(null, "Processed " + processed + " rows...");
        }
    }
}
