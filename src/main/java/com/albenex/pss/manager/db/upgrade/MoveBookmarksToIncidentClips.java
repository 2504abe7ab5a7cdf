/*
 * Moves bookmark JSON from incident rows onto the incident video clips each bookmark belongs to.
 * doPreUpgradeOperations clears instance state and queues a query of incidents with bookmarks
 * joined to their undeleted clips, ordered by incident. Its querier collects each incident's clips
 * and hands them to processCurrentIncidentBookmarks, which matches every bookmark to a clip
 * through findBestClip and adds one IncidentClipBookmarks per clip to incidentBookmarks.
 * doPostUpgradeOperations queues an update whose binder walks that list, so the query has to run
 * before the update binds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.MultiSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoveBookmarksToIncidentClips extends AbstractUpgrader {

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("incident_video_clip", "incident");
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // incident_video_clip.bookmark_config starts null; the post step fills it only for clips
        // that received bookmarks.
        if (column.namesMatch(table, "incident_video_clip", "bookmark_config")) {
            return null;
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Null for the incident column whose JSON the pre step reads and redistributes.
        if (column.namesMatch(table, "incident", "bookmark_config")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    /**
     * One pending update: the clip id and the JSON list of bookmarks that clip now owns.
     */
    private static class IncidentClipBookmarks {
        long incidentClipId;
        String bookmarks;

        public IncidentClipBookmarks(long incidentClipId, String bookmarks) {
            this.incidentClipId = incidentClipId;
            this.bookmarks = bookmarks;
        }
    }
    /**
     * Filled while the pre query runs and read by the post update, so these fields carry state
     * from one step to the other.
     */
    private List<IncidentClipBookmarks> incidentBookmarks = new ArrayList<IncidentClipBookmarks>();
    private Iterator<IncidentClipBookmarks> incidentBookmarksIterator;

    /**
     * -1 makes the first row start a new incident; the flush this triggers returns at once because
     * clips is still empty.
     */
    private long currentIncidentId = -1;
    private String currentIncidentBookmarks;
    /**
     * Clips of the incident currently being read, in query order, which decides ties in
     * findBestClip.
     */
    private List<IncidentClip> clips = new ArrayList<IncidentClip>();
    private class IncidentClip {
        long incidentClipId;
        Date startTime, endTime;

        public IncidentClip(long incidentClipId, Date startTime, Date endTime) {
            this.incidentClipId = incidentClipId;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // Resetting here keeps results from an earlier run of this instance out of the post
        // update.
        incidentBookmarks.clear();
        incidentBookmarksIterator = null;
        currentIncidentId = -1;
        clips.clear();
        sql.addQuery("select " +
                "  inc.id, " +
                "  inc.bookmark_config, " +
                "  ivc.id, " +
                "  ivc.start_time_stamp, " +
                "  ivc.end_time_stamp " +
                "from " +
                "  incident inc " +
                "    join " +
                "  incident_video_clip ivc on inc.id = ivc.incident_id " +
                "where " +
                "  inc.bookmark_config is not null and " +
                "  char_length(inc.bookmark_config) > 4 and " +
                "  ivc.deletion_time_stamp is null " +
                "order by " +
                "  inc.id",
                new Sql.Querier() {
                    @Override
                    public void query(ResultSet rs) throws SQLException {
                        // Groups consecutive rows by incident id. This relies on each incident's
                        // rows arriving together, which the query's order by guarantees.
                        while (rs.next()) {
                            long incidentId = rs.getLong(1);
                            // A change of id flushes the previous incident's clips and bookmarks
                            // before starting on the new one.
                            if (incidentId != currentIncidentId) {
                                processCurrentIncidentBookmarks();
                                currentIncidentId = incidentId;
                                currentIncidentBookmarks = rs.getString(2);
                                clips.clear();
                            }
                            clips.add(new IncidentClip(rs.getLong(3), rs.getTimestamp(4), rs.getTimestamp(5)));
                        }
                        // Flushes the last incident, which no id change follows; with no rows at
                        // all clips is empty and this does nothing.
                        processCurrentIncidentBookmarks();
                    }
                });
    }

    private void processCurrentIncidentBookmarks() {
        if (clips.isEmpty())
            return; // need clips to assign them to
        try {
            MultiSet<Long, BookmarkConfig> bookmarksForClips = new MultiSet<Long, BookmarkConfig>();
            for (BookmarkConfig bookmark : BookmarkConfig.fromJson(currentIncidentBookmarks)) {
                IncidentClip bestClip = findBestClip(bookmark);
                if (bestClip != null) {
                    // The clip id is cleared because the bookmark is now stored on that clip. A
                    // zero duration becomes null, so 0 and null are stored alike.
                    bookmark.clipId = null;
                    if (bookmark.duration != null && bookmark.duration == 0)
                        bookmark.duration = null;
                    // A bookmark with no matching clip is never added, so it is not carried into
                    // any clip's JSON.
                    bookmarksForClips.add(bestClip.incidentClipId, bookmark);
                }
            }
            // Each clip's bookmarks are sorted with BookmarkConfig.COMPARATOR and serialized once,
            // giving one update row per clip.
            for (Map.Entry<Long, Set<BookmarkConfig>> entry : bookmarksForClips.groups()) {
                List<BookmarkConfig> bookmarks = new ArrayList<BookmarkConfig>(entry.getValue());
                Collections.sort(bookmarks, BookmarkConfig.COMPARATOR);
                incidentBookmarks.add(new IncidentClipBookmarks(entry.getKey(), BookmarkConfig.toJson(bookmarks)));
            }
        } catch (Throwable t) {
            // Any failure while parsing or converting ends work on this incident without
            // rethrowing, so the query loop carries on with the next incident.
            return;
        }
    }

    /**
     * Prefers an explicit clipId naming one of this incident's clips, then the first clip whose
     * range holds startTime according to the DateUtil checks. If a bookmark's time lies in two
     * overlapping clips, the one listed first in clips wins; null when neither rule finds a clip.
     */
    private IncidentClip findBestClip(BookmarkConfig bookmark) {
        if (bookmark.clipId != null) {
            for (IncidentClip clip : clips) {
                if (clip.incidentClipId == bookmark.clipId)
                    return clip;
            }
        }
        if (bookmark.startTime != null) {
            for (IncidentClip clip : clips) {
                if (DateUtil.isOnOrAfter(bookmark.startTime, clip.startTime) && DateUtil.isOnOrBefore(bookmark.startTime, clip.endTime))
                    return clip;
            }
        }
        return null;
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addBindingUpdate("update incident_video_clip ivc set bookmark_config = ? where id = ?", new Sql.Binder() {
            @Override
            public boolean next() {
                // The iterator is made on the first next() rather than when the binder is built,
                // so it covers what the querier added; incidentBookmarks must not change after
                // that.
                if (incidentBookmarksIterator == null)
                    incidentBookmarksIterator = incidentBookmarks.iterator();
                return incidentBookmarksIterator.hasNext();
            }

            @Override
            public void bind(PreparedStatement st) throws SQLException {
                IncidentClipBookmarks bookmarks = incidentBookmarksIterator.next();
                st.setString(1, bookmarks.bookmarks);
                st.setLong(2, bookmarks.incidentClipId);
            }
        });
    }
}
