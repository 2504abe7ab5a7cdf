/*
 * Builds the SQL text and bound parameters for video file searches from a VideoFileFilter.
 * SelectPartHelper writes the select list and joins into the builder's query buffer, and
 * FromPartHelper writes the where conditions and ordering into its conditions buffer. Both wrap
 * the same QueryBuilder, filter and ParamBuilder, so each value they register gets its placeholder
 * in one shared sequence. DaoDependencies supplies the dialect-specific fragments, such as boolean
 * tests, date arithmetic, timestamp casts and case-insensitive matching, so the same helpers serve
 * any supported database. Once the caller has run the append methods it needs, it passes the
 * builder and params to buildQuery, which creates, binds and sizes the query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewState;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Holds only static members and nested helper classes; it is never instantiated in the shown code.
 */
class VideoFileDaoFilterHelper {

    /**
     * Renders the builder's full SQL, lets the caller's factory turn it into a typed query, then
     * binds every parameter collected so far. All appends must be finished before this call,
     * because later additions to qb or params never reach the query.
     */
    static <R> SQLQuery<R> buildQuery(BiFunction<String, Class<R>,SQLQuery<R>> createSqlQuery, Class<R> resultClass, DaoUtil.QueryBuilder qb,
                                      DaoUtil.ParamBuilder params, int fetchSize) {
        final SQLQuery<R> query = createSqlQuery.apply(qb.buildSql(), resultClass);
        params.applyParams(query);
        query.setFetchSize(fetchSize);
        return query;
    }


    /**
     * isTrue and isFalse are appended straight after a column name to form a boolean test.
     * addSeconds(expr, n) and timestampCast(placeholder) return SQL expressions, and ilike(column,
     * placeholder) returns a case-insensitive match.
     */
    record DaoDependencies(String isTrue, String isFalse, String power, BiFunction<String, Integer, String>addSeconds, Function<String, String> timestampCast, BiFunction<String, String, String> ilike) {}

    /**
     * The SQL "select" and join part of a video file query, which determines what fields are retrieved
     */
    static class SelectPartHelper {

        /**
         * Aliases the builder's select buffer, so every append here changes the QueryBuilder
         * directly.
         */
        private final StringBuilder sql;
        private final DaoUtil.ParamBuilder params;
        private final VideoFileFilter filter;
        private final DaoDependencies daoDependencies;
        private final DeletionPolicy deletionPolicy;

        SelectPartHelper(DaoUtil.QueryBuilder qb, VideoFileFilter filter, DaoUtil.ParamBuilder params,
                         DeletionPolicy deletionPolicy, DaoDependencies dependencies) {
            this.sql = qb.query;
            this.params = params;
            this.filter = filter;
            this.daoDependencies = dependencies;
            this.deletionPolicy = deletionPolicy;
        }

        /**
         * Must run first, since every other select method appends a fragment beginning with a
         * comma or a join. The brace aliases are left for the native-query layer to expand into
         * the columns of the vid, dev and op tables.
         */
        void initQuery(boolean countOnly) {
            sql.append("select ");
            if (countOnly) {
                sql.append("count(*)");
            } else {
                sql.append("{vid.*}, {dev.*}, {op.*}, coalesce(rs.incident_count, 0) as incident_count ");
            }
        }

        /**
         * Packs the user's relationship to each video into one integer by ORing bit values:
         * explicit sharee 6, auto sharee 2, supervisor 8 and owner 1. For example, an owner who is
         * also an explicit sharee gets 1 | 6 = 7.
         */
        void selectIncludeUserIfRequired(boolean includeUser) {
            if (includeUser) {
                // user relationship is set as bit flags
                sql.append(",( CASE WHEN " + DaoUtil.userIsExplicitShareeFromObjectPredicate(params.userId(), "video_file_share","user_id", "video_file_id = vid.id") + 
                        " THEN 6 ELSE 0 END |" +
                        "   CASE WHEN " + DaoUtil.userIsAutoShareeFromObjectPredicate(params.userId(), "vid.owner_id") +
                        " THEN 2 ELSE 0 END |" +
                        "  CASE WHEN " + DaoUtil.userSupervisesObjectPredicate(params.userId(), "vid.owner_id") +
                        " THEN 8 ELSE 0 END |" +
                        "  CASE WHEN " + DaoUtil.userOwnsObjectPredicate(params.userId(), "vid.owner_id") +
                        " THEN 1 ELSE 0 END ) as user_relationship ");
            } else {
                // Keeps a user_relationship column in the result either way, so the row shape does
                // not depend on the flag.
                sql.append(",NULL as user_relationship ");
            }
        }

        /**
         * Uses the same test as appendScheduledDeletionJoinIfRequired, because the column exists
         * only when that join has been added.
         */
        void selectScheduledDeletionTimeColumnIfRequired() {
            if (joinForDeletionTimeColumn(filter) && deletionPolicy != null) {
                sql.append(",scheduled_deletion_time "); // column from the joined deletion policy query
            }
        }

        void appendFromPart() {
            // The inner join drops videos whose device row is missing. The file space join is
            // outer, so videos without a file space remain; appendVisibilityConditions relies on
            // the fs alias.
            sql.append("from video_file vid inner join device dev on vid.device_id = dev.id left outer join file_space fs on vid.file_space_id = fs.id ");
        }

        void appendJoinPssUsers() {
            // The outer join keeps videos with no operator, whose op columns come back null.
            sql.append("left outer join pss_user op on vid.operator_id = op.id ");
        }

        void appendIncidentCountLeftOuterJoin() {
            // The inner distinct on (video, incident) counts an incident once even when several of
            // its clips reference the same file. Only incidents without a deletion time stamp
            // count. Videos with no incident get a null rs.incident_count, which explains the
            // coalesce in initQuery and the null test in appendIncidentStatusConditions.
            sql.append("left outer join ( select v_id, count(*) as incident_count from ( select distinct ivcf.video_file_id as v_id, i.id as i_id " +
                    "from incident i inner join incident_video_clip ivc on i.id = ivc.incident_id " +
                    "inner join incident_video_clip_file ivcf on ivc.id = ivcf.incident_video_clip_id " +
                    "where i.deletion_time_stamp is null ) as ns group by v_id ) as rs on rs.v_id = vid.id ");
        }

        /**
         * Must agree with appendAnyDurationConditions, which refers to the rd alias whenever a
         * recording duration bound is positive.
         */
        void appendRecordingDurationLeftOuterJoinIfRequired() {
            if (filtersOnRecordingDuration(filter)) {
                appendRecordingDurationLeftOuterJoin();
            }
        }

        void appendRecordingDurationLeftOuterJoin() {
            // Sums the durations of every video_file row that shares a recording identifier, so
            // each file carries the total length of its recording.
            sql.append("left outer join (select recording_identifier, sum(duration) as recording_duration from video_file group by recording_identifier ) rd on rd.recording_identifier = vid.recording_identifier ");
        }

        /**
         * The subquery is built with the shared params, so its placeholders fall in sequence with
         * the main query's. Because the join is inner, videos absent from the deletion-policy
         * result are excluded.
         */
        void appendScheduledDeletionJoinIfRequired(BiFunction<DeletionPolicy, DaoUtil.ParamBuilder, DaoUtil.QueryBuilder> buildQueryBuilderFunction,
                                                   BiConsumer<DaoUtil.QueryBuilder, DeletionPolicy> buildDeletionQueryOuterJoinsFunction) {
            // if the filter involves the deletion date, construct a sub query, and add a join to the main query
            if (joinForDeletionTimeColumn(filter) && deletionPolicy != null) {
                final DaoUtil.QueryBuilder deletionPolicyQueryBuilder = buildQueryBuilderFunction.apply(deletionPolicy, params);
                buildDeletionQueryOuterJoinsFunction.accept(deletionPolicyQueryBuilder, deletionPolicy);
                sql.append("inner join (").append(deletionPolicyQueryBuilder.buildSql()).append(") as dp on dp.id = vid.id ");

                // restrict the join to videos scheduled for deletion within the given number of days
                if (filter.deletedNextDays != null) {
                    // The day count may be fractional and is converted to whole seconds. For
                    // example, 1.5 days gives round(1.5 × 86400) = 129600 seconds added to the
                    // current time. The bound becomes part of the join's on clause.
                    sql.append("and dp.scheduled_deletion_time <= ").append(
                            daoDependencies.addSeconds.apply(daoDependencies.timestampCast.apply(params.addParam(DateUtil.getNow())), (int)Math.round(filter.deletedNextDays * 86400.0)));
                }                
            }
        }

        void joinImportSignatureJoinIfRequired() {
            if (filter.importSignature != null) {
                // The inner join keeps only media files that belong to an import job whose
                // signature equals the filter's.
                sql.append("inner join ( select imf.media_file_id as imvf from import_media_file imf inner join import_job ij on ij.id = imf.import_id where ij.signature = " + params.addParam(filter.importSignature) + " ) as mf on mf.imvf = vid.id ");
            }            
        }

        void joinDownloadFilterIfRequired() {
            // Each term is trimmed, upper-cased and wrapped in wildcards, so " north " is bound as
            // "%NORTH%". One placeholder per term is reused against the location identifier, the
            // location display name and the base station display name, and the terms are ORed
            // together.
            if (!CollectionUtil.isEmpty(filter.downloadLocation)) {
                final String[] dlLocations = filter.downloadLocation.toArray(new String[0]);
                sql.append(" inner join audit_location al on vid.download_location_id=al.id and ( ");
                for (int i = 0; i < dlLocations.length; i++) {
                    if (i > 0) sql.append(" or ");
                    final String dlLike = " like " + params.addParam("%" + dlLocations[i].trim().toUpperCase() + "%") + " ";
                    sql.append("( upper( al.identifier )");
                    sql.append(dlLike);
                    sql.append("or upper( al.display_name )");
                    sql.append(dlLike);
                    sql.append("or (select upper( display_name ) from basestation b where b.id=al.basestation_id)");
                    sql.append(dlLike);
                    sql.append(") ");
                }
                sql.append(") ");
            }
        }
    }

    /**
     * The SQL conditions and ordering of a video file query, which determine which video files are returned and in what order
     */
    static class FromPartHelper {

        /**
         * The builder is kept for qb.and and the custom-field aliases. Some methods instead append
         * text starting with " and " straight to sql.
         */
        private final DaoUtil.QueryBuilder qb;
        private final StringBuilder sql;
        private final VideoFileFilter filter;
        private final DaoUtil.ParamBuilder params;
        private final DaoDependencies dependencies;

        FromPartHelper(DaoUtil.QueryBuilder qb, VideoFileFilter filter, DaoUtil.ParamBuilder params, DaoDependencies dependencies) {
            this.qb = qb;
            // Aliases the builder's conditions buffer, so direct appends and qb.and calls land in
            // one ordered condition list.
            this.sql = qb.queryConditions;
            this.filter = filter;
            this.params = params;
            this.dependencies = dependencies;
        }

        void addContentOkayCondition() {
            qb.and("vid.content_okay" + dependencies.isTrue ); // only select videos that have content
        }

        void appendOwnedOrSharedConditions() {
            // Matches a video that has any share row at all, whoever it is shared with.
            if (filter.onlySharedVideos) {
                qb.and("exists (select * from video_file_share shared_vids where shared_vids.video_file_id = vid.id)");
            }

            // loggedInUserStats and its user must be set whenever this flag is on. Only shares to
            // this user created at or after the last acknowledgement count.
            if (filter.newlyShared) {
                // alert on new shares from last check
                qb.and("exists (select * from video_file_share shared_vids where shared_vids.video_file_id = vid.id AND shared_vids.user_id = " +
                        params.addParam(filter.loggedInUserStats.getUser().getId()) +
                        " AND shared_vids.creation_time >= " + params.addParam(filter.loggedInUserStats.getLastVideoShareAckTime()) + ")");
            }

            if (filter.newlyOwned) {
                // alert on new owned videos from last owned video check
                qb.and("vid.owner_id = " + params.addParam(filter.loggedInUserStats.getUser().getId()) +
                        " AND vid.last_owner_change_time >= " + params.addParam(filter.loggedInUserStats.getLastVideoOwnerChangeTime()) + " ");
            }
        }

        void appendAnyDurationConditions() {
            // A null or zero bound means no bound. With both bounds set the range is inclusive;
            // with one bound the comparison is strict. For example, min 10 with max null adds only
            // "> 10".
            if (Optional.ofNullable(filter.minDuration).orElse(0) > 0 && Optional.ofNullable(filter.maxDuration).orElse(0) > 0) {
                qb.and(durationTicksSql("vid.duration") + ">= " + params.addParam(filter.minDuration) + " AND " + durationTicksSql("vid.duration") + " <= " + params
                        .addParam(filter.maxDuration));
            } else if (Optional.ofNullable(filter.minDuration).orElse(0) > 0) {
                qb.and(durationTicksSql("vid.duration") + " > " + params.addParam(filter.minDuration));
            } else if (Optional.ofNullable(filter.maxDuration).orElse(0) > 0) {
                qb.and(durationTicksSql("vid.duration") + " < " + params.addParam(filter.maxDuration));
            }
            if (Optional.ofNullable(filter.minRecordingDuration).orElse(0) > 0 && Optional.ofNullable(filter.maxRecordingDuration).orElse(0) > 0) {
                qb.and(durationTicksSql("rd.recording_duration") + " >= " + params.addParam(filter.minRecordingDuration) + " AND " +
                        durationTicksSql("rd.recording_duration") + " <= " + params.addParam(filter.maxRecordingDuration));
            } else if (Optional.ofNullable(filter.minRecordingDuration).orElse(0) > 0) {
                qb.and(durationTicksSql("rd.recording_duration") + " > " +
                        params.addParam(filter.minRecordingDuration));
            } else if (Optional.ofNullable(filter.maxRecordingDuration).orElse(0) > 0) {
                qb.and(durationTicksSql("rd.recording_duration") + " < " + params.addParam(filter.maxRecordingDuration));
            }
        }

        /**
         * Divides the stored value by 90 and then by 1000. On an integer column, 2700000 gives
         * 30000 and then 30.
         */
        private static String durationTicksSql(String column) {
            return String.format("(%s / 90) / 1000", column);
        }

        void appendNewlyDownloadedConditions() {

            if (filter.newlyDownloaded) {
                // Requires the user to be both owner and operator, a download at or after the last
                // acknowledgement, no owner change ever, usable content, a non-SOURCE device, and
                // no deletion or deletion request. The device type is compared by enum ordinal, so
                // the stored values depend on the enum's declaration order.
                final Long loggedInUserId = filter.loggedInUserStats.getUser().getId();
                // alert on videos downloaded for user from last video download check
                qb.and("vid.owner_id = " + params.addParam(loggedInUserId) +
                        " AND vid.operator_id = " + params.addParam(loggedInUserId) +
                        " AND vid.download_time_stamp >= " + params.addParam(filter.loggedInUserStats.getLastVideoDownloadedAckTime()) +
                        " AND vid.last_owner_change_time IS NULL AND vid.content_okay " + dependencies.isTrue +
                        " AND dev.device_type <> " + AuditDeviceType.SOURCE.ordinal() +
                        " AND vid.deletion_time_stamp IS NULL AND vid.deletion_request_time_stamp IS NULL");
            }

        }

        void appendVisibilityConditions() {
            // When expunged items are hidden, a deleted video or a deleted file space hides the
            // row. When they are visible but no live or deleted relationship is, only expunged
            // rows are returned. Otherwise no condition is added here.
            if (!filter.visibility.expungedVisible) {
                qb.and("vid.deletion_time_stamp is null and fs.deletion_time_stamp is null");
            } else if (filter.visibility.liveVisibleRelationships == 0 && filter.visibility.deletedVisibleRelationships == 0) {
                qb.and("(vid.deletion_time_stamp is not null or fs.deletion_time_stamp is not null) ");
            }
        }

        void appendIncidentStatusConditions() {
            if (filter.incidentStatus != null) {
                // true requires at least one incident, and false requires no incident row at all.
                // A null status adds nothing.
                qb.and(filter.incidentStatus ? "rs.incident_count > 0 " : "rs.incident_count is null ");
            }
        }

        /**
         * Each flag that is off adds its own exclusion, so the exclusions combine by AND.
         */
        void appendIncludeConditions() {
            // include remote and restricted statuses with logical anding of the mix of remote/local and restricted/not-restricted:
            if (!filter.includeRemote) {
                qb.and("vid.content_local" + dependencies.isTrue); // count any content that has not been fetched locally as remote
            }
            if (!filter.includeRestricted) {
                qb.and("not vid.restricted" + dependencies.isTrue);
            }
            if (!filter.includeRoutineRecording) {
                qb.and("not vid.routine_recording" + dependencies.isTrue);
            }
            if (filter.audioOnly) {
                qb.and("vid.video_codec = 0");    // only select audio-only videos
            }
            if (!filter.includeUnbookmarked) {
                qb.and("vid.bookmark_config is not null");    // only select bookmarked videos
            }

            if (!filter.includeRedacted) {
                // Keeps videos with no download location and those whose location type differs
                // from the one excluded here, compared by ordinal.
                qb.and("(vid.download_location_id is null or vid.download_location_id in (select id from audit_location alo where alo.type <> " + AuditLocationType.Calipsa.ordinal() + ")) ");
            }
        }

        /**
         * Implements keyset paging: only rows after the given video in the chosen order are kept,
         * with ties on the timestamp broken by a higher id to match appendOrderBy. With no start
         * video, no condition is added.
         */
        void appendStartFromVideoConditions(VideoFileSortOrder order, PagedSearchSpec spec, Function<PagedSearchSpec, VideoFile>getVideoFunction) {
            final VideoFile startFromVideo = getVideoFunction.apply(spec);

            if (startFromVideo != null) {
                final String comparator;
                final String columnName;
                final Date startFromTimestamp;

                switch (order) {
                    case STARTTIME_DESC:
                        columnName = "start_time_stamp";
                        comparator = "<";
                        startFromTimestamp = startFromVideo.getStartTimeStamp();
                        break;

                    case STARTTIME_ASC:
                        columnName = "start_time_stamp";
                        comparator = ">";
                        startFromTimestamp = startFromVideo.getStartTimeStamp();
                        break;

                    case DOWNLOADTIME_DESC:
                        columnName = "download_time_stamp";
                        comparator = "<";
                        startFromTimestamp = startFromVideo.getDownloadTimeStamp();
                        break;

                    default:
                        throw new Error("Unknown sort order for videos: " + order);
                }
                // For STARTTIME_DESC with a start video at 10:00 and id 42, this keeps
                // start_time_stamp < 10:00, or = 10:00 with id > 42. The timestamp is registered
                // twice, once for each placeholder.
                qb.and("(vid." + columnName + " " + comparator + " " + dependencies.timestampCast.apply(params.addParam(startFromTimestamp)) + " or (vid." +
                        columnName + " = " + dependencies.timestampCast.apply(params.addParam(startFromTimestamp)) + " and vid.id > " + params.addParam(startFromVideo.getId()) + "))");
            }
        }

        void appendStartAndEndIfRequired() {
            // rule: startTime <= filter.end && (endTime is null? startTime : endTime) >= filter.start :

            // first subcondition...
            if (filter.start != null) {
                // A video without an end time is treated as ending at its start time, so it
                // overlaps the range only if that instant lies within it.
                qb.and("coalesce(vid.end_time_stamp,vid.start_time_stamp) >= ( " + dependencies.timestampCast.apply(params.addParam(filter.start)) + ")");
            }

            // second subcondition...
            if (filter.end != null) {
                qb.and("vid.start_time_stamp <= ( " + dependencies.timestampCast.apply(params.addParam(filter.end)) + ")");
            }
        }

        void appendOwnerFilterIfRequired() {
            if (filter.owners != null) {
                // The whole owner collection is registered as one parameter inside the IN list.
                qb.and("vid.owner_id IN (" + params.addParam(filter.owners) + ")");
            }
        }

        void appendOperatorsAndDeviceFilterIfRequired() {
            // operatorsOrDevices only applies when both operators and devices are given; otherwise the conditions are ANDed
            if (filter.operators != null) {
                if (filter.operatorsOrDevices && filter.devices != null) {
                    qb.and("(vid.operator_id IN (" + params.addParam(filter.operators) + ") or vid.device_id IN (" + params.addParam(filter.devices) + "))");
                } else {
                    qb.and("vid.operator_id IN (" + params.addParam(filter.operators) + ")");
                    if (filter.devices != null) {
                        qb.and("vid.device_id IN (" + params.addParam(filter.devices) + ")");   // also AND with device if present
                    }
                }
            } else if (filter.devices != null) {
                qb.and("vid.device_id IN (" + params.addParam(filter.devices) + ")");
            }
        }

        void appendUrnOrIdFilterIfRequired() {
            if (StringUtil.isNotEmpty(filter.urn)) {
                // Prefix match only: urn "ABC" is bound as "ABC%" and compared case-insensitively.
                qb.and(dependencies.ilike.apply("vid.urn", params.addParam(filter.urn + "%" )));
            }

            if (filter.videoFileId != null) {
                qb.and("vid.id = " + params.addParam(filter.videoFileId ));
            }
        }

        void appendPreRecordingFilterIfRequired() {
            if (!filter.includePreRecordings) {
                qb.and("vid.pre_recording " + dependencies.isFalse ); // exclude all pre-recordings from search
            }
        }

        void appendRecordingIdFilterIfRequired() {
            if (filter.recordingId != null) { // a certain recording
                // Appends directly with a leading " and " rather than through qb.and.
                // recordingIndex is ignored unless recordingId is set.
                sql.append(" and vid.recording_identifier = " + params.addParam(filter.recordingId));

                if (filter.recordingIndex != null) { // a specific vid in a recording
                    sql.append(" and vid.video_file_index = " + params.addParam(filter.recordingIndex));
                }
            }
        }

        void appendUnreviewedRecordingFilterIfRequired() {
            if (filter.excludeReviewedRecordings) {
                // Drops every file of a recording that has a review in the COMPLETE state; the
                // state is bound as its ordinal.
                qb.and("not exists (select 1 from recording_review rr where rr.recording_identifier = vid.recording_identifier AND rr.state = " + params.addParam(RecordingReviewState.COMPLETE.ordinal()) + ")");
            }
        }

        void appendLocationFilterIfRequired() {
            if (filter.location != null) {
                // NB: 5 seconds of leeway added for the location time stamp to account for cases where KML data is sent but video is not recorded
                // and also the case where geolocation data is sent in slightly different packets to video clips
                String geoQuery = getGeoQueryString();

                if (filter.start != null) {
                    // The leeway widens the filter's range by 5 seconds on each side. The geo
                    // query ends in a space, so the appended "and" joins cleanly.
                    geoQuery = geoQuery + "and geo.time_stamp >= ( " + dependencies.addSeconds.apply(dependencies.timestampCast.apply(
                            params.addParam(filter.start)), -5) + ")";
                }

                if (filter.end != null) {
                    geoQuery = geoQuery + "and geo.time_stamp <= ( " + dependencies.addSeconds.apply(dependencies.timestampCast.apply(
                            params.addParam(filter.end)), 5) + ")";
                }

                // Requires the video's own device to have a location entry inside the circle
                // during the video's span.
                qb.and("exists (" + geoQuery + ")");
            }
        }

        private String getGeoQueryString() {
            return "select device_id from geo_location_entry geo where vid.device_id = geo.device_id and vid.start_time_stamp <= geo.time_stamp and vid.end_time_stamp >= geo.time_stamp and " + getLocCondition();
        }

        /**
         * Uses a flat-earth test in degrees. k is degrees per metre along a great circle, about 1
         * / 111195. x is the squared radius in degrees, so 1000 m gives about 0.008993² ≈ 8.09e-5.
         * The longitude difference is scaled by cos(latitude), 0.5 at 60°, to shrink east-west
         * degrees to the same scale.
         */
        private String getLocCondition() {
            double clat = filter.location.getLat();
            double clng = filter.location.getLng();
            final double d = filter.radius; // metres
            final double R = 6371000; // metres
            final double k = 1/(R*Math.PI/180);
            final double x = Math.pow(d*k, 2);
            final double q = Math.cos(clat*Math.PI/180);
            return String.format(dependencies.power +"( (geo.lng - %s) * %s , 2) +" + dependencies.power + "( (geo.lat - %s), 2 ) < %s ", clng, q, clat, x);
        }

        void appendVisibilityFiltersIfRequired() {
            final OwnedItemVisibility visibility = filter.visibility;
            // True only when live and deleted videos are both visible but through different
            // relationship masks. Each relationship clause then gets its own deletion-request
            // test.
            final boolean perRelationshipDeletedFiltering =
                    visibility.deletedVisibleRelationships != 0 && visibility.liveVisibleRelationships != 0 && visibility.deletedVisibleRelationships != visibility.liveVisibleRelationships;

            // this is a separate level of filtering - you either get deleted or live videos given you have some relationship to them
            if (visibility.deletedVisibleRelationships == 0) {
                qb.and("vid.deletion_request_time_stamp is null");
            } else if (visibility.liveVisibleRelationships == 0) {
                qb.and("vid.deletion_request_time_stamp is not null");
            }

            // filter to deleted videos and live videos specified by relationship (1 = owner, 2 = sharee, 8 = supervisor, 31 = all)
            if ((visibility.liveVisibleRelationships == 31 || visibility.liveVisibleRelationships == 0)
                && (visibility.deletedVisibleRelationships == 31 || visibility.deletedVisibleRelationships == 0)) {
                // not needed
            } else {
                // The joiner's arguments give the opening " and (", the separator " or " and the
                // closing ") ", so the clauses below form one ORed group.
                final StringUtil.Joiner outerJoiner = new StringUtil.Joiner(" and (", " or ", ") ");
                if ((visibility.liveVisibleRelationships & 1) != 0 ||
                        (visibility.deletedVisibleRelationships & 1)!= 0) {
                    sql.append(outerJoiner).append("(").append(DaoUtil.userOwnsObjectPredicate(params.userId(), "vid.owner_id"));
                    // Example: live 1 with deleted 3 means the owner bit is equal on both sides,
                    // so no extra test. The sharee clause gets "is not null", so sharees see only
                    // deleted videos.
                    if (perRelationshipDeletedFiltering && (visibility.liveVisibleRelationships & 1) !=
                            (visibility.deletedVisibleRelationships & 1)) {
                        if ((visibility.liveVisibleRelationships & 1) != 0) {
                            sql.append(" and vid.deletion_request_time_stamp is null");
                        } else {
                            sql.append(" and vid.deletion_request_time_stamp is not null");
                        }
                    }
                    sql.append(")");
                }
                if ((visibility.liveVisibleRelationships & 2) != 0 ||
                        (visibility.deletedVisibleRelationships & 2) != 0) {
                    sql.append(outerJoiner).append("(")
                            .append(DaoUtil.userIsExplicitShareeFromObjectPredicate(params.userId(), "video_file_share","user_id", "video_file_id = vid.id"));
                    final boolean requireDeletionRequestTimestamp =
                            perRelationshipDeletedFiltering && (visibility.liveVisibleRelationships & 2) !=
                            (visibility.deletedVisibleRelationships & 2);
                    if (requireDeletionRequestTimestamp) {
                        if ((visibility.liveVisibleRelationships & 2) != 0) {
                            sql.append(" and vid.deletion_request_time_stamp is null");
                        } else {
                            sql.append(" and vid.deletion_request_time_stamp is not null");
                        }
                    }
                    // Sharing covers both explicit share rows and automatic sharing through the
                    // owner, and each gets the same deletion-request test.
                    sql.append(")").append(outerJoiner).append("(").append(DaoUtil.userIsAutoShareeFromObjectPredicate(params.userId(), "vid.owner_id"));
                    if (requireDeletionRequestTimestamp) {
                        if ((visibility.liveVisibleRelationships & 2) != 0) {
                            sql.append(" and vid.deletion_request_time_stamp is null");
                        } else {
                            sql.append(" and vid.deletion_request_time_stamp is not null");
                        }
                    }
                    sql.append(")");
                }
                if ((visibility.liveVisibleRelationships & 8) != 0 ||
                        (visibility.deletedVisibleRelationships & 8) != 0) {
                    sql.append(outerJoiner).append("(").append(DaoUtil.userSupervisesObjectPredicate(params.userId(), "vid.owner_id"));
                    if (perRelationshipDeletedFiltering && (visibility.liveVisibleRelationships & 8) !=
                            (visibility.deletedVisibleRelationships & 8)) {
                        if ((visibility.liveVisibleRelationships & 8) != 0) {
                            sql.append(" and vid.deletion_request_time_stamp is null");
                        } else {
                            sql.append(" and vid.deletion_request_time_stamp is not null");
                        }
                    }
                    sql.append(")");
                }
                // A mask of 31 makes every video on that side visible regardless of relationship.
                // Live 31 adds all rows without a deletion request; otherwise, deleted 31 adds all
                // rows with one.
                if (visibility.liveVisibleRelationships == 31 || visibility.deletedVisibleRelationships == 31) {
                    sql.append(outerJoiner).append("(");
                    if (visibility.liveVisibleRelationships == 31) {
                        sql.append("vid.deletion_request_time_stamp is null");
                    } else {
                        sql.append("vid.deletion_request_time_stamp is not null");
                    }
                    sql.append(")");
                }
                sql.append(outerJoiner.close());
            }
        }

        void appendCustomFieldsFilterIfRequired() {
            if (filter.customFields != null) {
                for (Map.Entry<CustomField, Variant.Pair> e : filter.customFields.entrySet()) {
                    findAppendPropertyFilterSql(e.getKey(), e.getValue());
                }
            }
        }

        void findAppendPropertyFilterSql(CustomField field, Variant.Pair value) {
            // A null field type throws NullPointerException; only USER_DEFINED fields get a
            // filter.
            switch (Objects.requireNonNull(field.getFieldType())) {
                case USER_DEFINED:
                    DaoUtil.appendUserDefinedFieldFilterSql(qb, field, value, null);
                    break;
                    
                // queries on derived field types are not supported
                default:
                    throw new UnsupportedOperationException("Query on Derived FieldType " + field.getFieldType() + " unsupported");
            }
        }

        void appendEXpressionFilterIfRequired() {
            if (filter.expression != null) {
                // The visitor is built over the same builder, so the conditions it writes from the
                // parsed expression join the others.
                final VideoFileDao.VideoFileExpressionVisitor visitor = new VideoFileDao.VideoFileExpressionVisitor(qb);
                filter.expression.accept(visitor);
            }
            
        }

        void appendTextFilterIfRequired() {
            if (!StringUtil.isEmpty(filter.text)) {
                // One placeholder is reused for the name and for every selected custom field. The
                // text is bound as given, with no wildcards added, and COALESCE prefers
                // original_name over name.
                final String param = params.addParam(filter.text);
                sql.append(" and ( " +  dependencies.ilike.apply("COALESCE( vid.original_name, vid.name )", param));

                if (filter.textFields != null) {
                    filter.textFields.forEach(f -> qb.queryConditions.append(" or " + dependencies.ilike.apply(qb.getCustomFieldTableAlias(f) + ".text", param)));
                }

                sql.append(") ");
            }

        }

        void appendTranscriptFilterIfRequired() {
            if (StringUtil.isNotEmpty(filter.transcriptTextContains)) {
                // The search text is bound with wildcards on both sides, so any segment containing
                // it matches.
                final String param = params.addParam(prefixAndSuffixWithSqlWildcards(filter.transcriptTextContains));
                sql.append("""
                    
                    and exists (
                        select 1
                        from transcript t
                        join transcript_segment segment on segment.transcript_id = t.id
                        where t.media_id = vid.id
                        and %s
                     )""".formatted(dependencies.ilike.apply("segment.text", param)));
            }
        }

        /**
         * "fire" becomes "%fire%", "%fire" becomes "%fire%", and "fire%" is left as it is.
         */
        private String prefixAndSuffixWithSqlWildcards(String text) {
            final String readyText = text.startsWith("%") ? text : "%" + text;
            return readyText.endsWith("%") ? readyText : readyText + "%";
        }

        /**
         * The id ascending tiebreak must match the "vid.id >" test in
         * appendStartFromVideoConditions, or keyset pages would skip or repeat rows.
         */
        void appendOrderBy(VideoFileSortOrder order) {
            switch(order) {
                case STARTTIME_DESC:
                    sql.append(" order by vid.start_time_stamp desc, vid.id asc");
                    break;

                case STARTTIME_ASC:
                    sql.append(" order by vid.start_time_stamp asc, vid.id asc");
                    break;

                case DOWNLOADTIME_DESC:
                    sql.append(" order by vid.download_time_stamp desc, vid.id asc");
                    break;

                default:
                    throw new Error("Unknown sort order for videos: " + order);
                }
        }

    }

    static boolean joinForDeletionTimeColumn(VideoFileFilter filter) {
        // The deletion time is needed when deletedNextDays is set or when the expression's source
        // text contains "deletiondate" in any case. For example, "DeletionDate < 5" matches.
        return (filter.deletedNextDays != null) || (filter.expression != null && filter.expression.getPosition().source.toLowerCase().contains("deletiondate"));
    }

    static boolean filtersOnRecordingDuration(VideoFileFilter filter) {
        // Mirrors the branch tests in appendAnyDurationConditions, so the rd join is present
        // exactly when a condition on it is added.
        return Optional.ofNullable(filter.minRecordingDuration).orElse(0) > 0 || Optional.ofNullable(filter.maxRecordingDuration).orElse(0) > 0;
    }

}
