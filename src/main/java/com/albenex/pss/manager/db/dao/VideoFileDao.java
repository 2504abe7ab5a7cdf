/*
 * Loads, searches, counts and sums video file records, using criteria queries for simple lookups
 * and hand-built native SQL for searches, reports and deletion scheduling. Paged searches go
 * through createSqlQuery, which drives VideoFileDaoFilterHelper to put the select, joins,
 * conditions and order into one QueryBuilder, then maps each row through a small row class that
 * copies computed scalars onto the entity. Deletion scheduling is built in two steps that must run
 * in this order on the same QueryBuilder: buildQueryForDeletionPolicy writes a select with a
 * scheduled_deletion_time expression, and buildDeletionQueryOuterJoins adds the left joins whose
 * columns that expression reads. That subquery is reused to list files due for deletion, to count
 * them, and to compare two policies file by file. Query parameters are gathered in a ParamBuilder
 * while the SQL text is built, and are applied to the query afterwards.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.db.dao.DaoUtil.ParamBuilder;
import com.albenex.pss.manager.db.dao.DaoUtil.QueryBuilder;
import com.albenex.pss.manager.db.dao.DaoUtil.SqlQueryExpressionVisitor;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.incident.BuiltInFunctionExpression;
import com.albenex.pss.manager.model.AssetFile_;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.DeletionPolicyChangeInfo;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFileDeletionInfo;
import com.albenex.pss.manager.model.DeviceFileDeletionInfoLogic;
import com.albenex.pss.manager.model.Device_;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportRecording.ExportRecordingState;
import com.albenex.pss.manager.model.ExportRecordingVideoFile.ExportRecordingFileState;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoEdgeNvrFile_;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.VideoFile_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.BookmarkPolicyMode;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * Data access for VideoFile entities; the entity class passed to the super constructor is what
 * entityClass refers to in the native queries below.
 */
public class VideoFileDao extends DAO<VideoFile> {
	
	public VideoFileDao() {
		super(VideoFile.class);
	}
	
	public VideoFile find(Device device, String name, boolean lockForUpdate, boolean fetchAssetFiles) {
		assert device != null;
		assert name != null;
		
		// Lookup by device and name goes through the same URN that VideoFile.generateUrn produces,
		// so the two arguments must match how the URN was built when the file was stored.
		String urn = VideoFile.generateUrn(device, name);
		return find(urn, lockForUpdate, fetchAssetFiles);
	}

	/**
	 * Looks up one file by URN and eagerly fetches its device and operator; asset files and their
	 * digests are fetched too only when asked, because that adds a collection join to the query.
	 */
	public VideoFile find(final String urn, boolean lockForUpdate, boolean fetchAssetFiles) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);
			
			predicates.add(builder.equal(root.get(VideoFile_.urn), urn));
			
			if (fetchAssetFiles) {
				root.fetch(VideoFile_.files, JoinType.LEFT).fetch(AssetFile_.digests, JoinType.LEFT);
			}
		});
		
		// PESSIMISTIC_WRITE asks the database to lock the row until the current transaction ends,
		// so a caller that updates the file is not interleaved with another writer doing the same
		// lookup.
		if (lockForUpdate) {
			return findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
		} else {
			return findUniqueByCriteria(query);
		}
	}
	
    /**
     * Finds a file by name either on a device (files with no folder) or under a folder (files with
     * a folder whose value starts with the given text), so the same name can resolve from either
     * kind of storage.
     */
    public VideoFile findForDeviceOrFolder(Device device, String folder, String name) {
		assert device != null;
		assert folder != null;
		assert name != null;
		
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);

            // Two branches are OR-ed and then AND-ed with the name: a null-folder file must belong
            // to the device, a folder file must have a folder that LIKE-matches folder + '%',
            // which is a prefix test in which '%' or '_' inside the folder text also act as
            // wildcards.
            predicates.add(builder.or
					(builder.and(builder.isNull(root.get(VideoFile_.folder)), builder.equal(root.get(VideoFile_.device), device)),
					builder.and
						(builder.isNotNull(root.get(VideoFile_.folder)), builder.like(root.get(VideoFile_.folder), folder + "%")))
            		, builder.equal(root.get(VideoFile_.name), name));
		});
		
		return findUniqueByCriteria(query);
    }

	// fetches the main associations and initializes the lazy collections
	public VideoFile get(long id) {
		// Fetches device, operator, owner and file space in the same query so they are usable
		// without further loads; the lazy collections are then filled by initialize.
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);
			root.fetch(VideoFile_.owner, JoinType.LEFT);
			root.fetch(VideoFile_.fileSpace, JoinType.LEFT);

			predicates.add(builder.equal(root.get(VideoFile_.id), id));
		});
		
		VideoFile vf = findUniqueByCriteria(query);
		initialize(vf);
		return vf;
	}

	/**
	 * Re-reads each file by id through the base get, keeping input order and dropping any file
	 * that no longer exists, so the result can be shorter than the input.
	 */
	public List<VideoFile> reloadList(List<VideoFile> files) {
		ArrayList<VideoFile> newFiles = new ArrayList<>(files.size());
		for (VideoFile vf : files) {
			VideoFile newvf = super.get(vf.getId());
			if (newvf != null) {
				newFiles.add(newvf);
			}
		}
		return newFiles;
	}

	/**
	 * Same as reloadList but starts from ids: one load per id in input order, with missing ids
	 * silently skipped.
	 */
	public List<VideoFile> loadList(List<Long> ids) {
		ArrayList<VideoFile> newFiles = new ArrayList<>(ids.size());
		for (Long id : ids) {
			VideoFile newvf = super.get(id);
			if (newvf != null) {
				newFiles.add(newvf);
			}
		}
		return newFiles;
	}

	/**
	 * Loads all ids in one query with the main associations fetched; unlike loadList, no order is
	 * applied, so the result order is not tied to the order of ids.
	 */
	public List<VideoFile> load(List<Long> ids) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);
			root.fetch(VideoFile_.owner, JoinType.LEFT);
			root.fetch(VideoFile_.fileSpace, JoinType.LEFT);
			predicates.add(root.get(VideoFile_.id).in(ids));
		});
		
		return findByCriteria(query);
	}

	/**
	 * Forces loading of the clips, shares, file space and its file container while the session is
	 * open, so callers can read them afterwards; a null file is accepted and ignored.
	 */
	private void initialize(VideoFile vf) {
		if (vf != null) {
			Hibernate.initialize(vf.getClips());
			Hibernate.initialize(vf.getShares());
			Hibernate.initialize(vf.getFileSpace());
			// The container is reached through the file space, so it is only touched when the file
			// actually has one.
			if (vf.getFileSpace() != null) {
				Hibernate.initialize(vf.getFileSpace().getFileContainer());
			}
		}
	}

	/**
	 * Same fetch plan and initialization as get(long), keyed on the unique URN instead of the id.
	 */
	public VideoFile getByUrn(String urn) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);
			root.fetch(VideoFile_.owner, JoinType.LEFT);
			root.fetch(VideoFile_.fileSpace, JoinType.LEFT);
			predicates.add(builder.equal(root.get(VideoFile_.urn), urn));
		});
		
		VideoFile vf = findUniqueByCriteria(query);
		initialize(vf);
		return vf;
	}
	
	public List<VideoFile> getByUrns(Collection<String> urns) {
		// Returns an empty list without querying when there is nothing to match, so the IN clause
		// below always has at least one value.
		if (urns == null || urns.isEmpty()) {
			return Collections.emptyList();
		}

		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get(VideoFile_.urn).in(urns));
		});
		
		return findByCriteria(query);
	}
	
	/**
	 * Lookup by media UUID with the same eager fetches and lazy-collection initialization as get
	 * and getByUrn.
	 */
	public VideoFile getByMediaUuid(UUID uuid) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);
			root.fetch(VideoFile_.owner, JoinType.LEFT);
			root.fetch(VideoFile_.fileSpace, JoinType.LEFT);
			predicates.add(builder.equal(root.get(VideoFile_.mediaUuid), uuid));
		});
		
		VideoFile vf = findUniqueByCriteria(query);
		initialize(vf);
		return vf;
	}
	
	/**
	 * Lists files in one file space, at most limit of them, with the device fetched; when
	 * idCriteria is given its predicate on the id column narrows the set further.
	 */
	public List<VideoFile> find(FileSpace filespace, int limit, ObjectIdCriteria idCriteria) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(VideoFile_.device, JoinType.LEFT);
			predicates.add(builder.equal(root.get(VideoFile_.fileSpace), filespace));
			
			if (idCriteria != null) {
				predicates.add(idCriteria.getPredicate(builder, criteriaQuery, root.get(VideoFile_.id)));
			}
		});
		
		return findByCriteria(query, limit);
	}
	
	public PagedSearchResults<VideoFile> find(VideoFileFilter filter, VideoFileSortOrder order, PagedSearchSpec spec) {
		return find(filter, order, spec, null);
	}

	/**
	 * Runs a paged native search and maps each row to a VideoFile with its incident count and user
	 * relationship filled in; deletionPolicy, when given, lets the query compute scheduled
	 * deletion times.
	 */
	public PagedSearchResults<VideoFile> find(VideoFileFilter filter, VideoFileSortOrder order, PagedSearchSpec spec, DeletionPolicy deletionPolicy) {
		assert order != null;

		// A visibility filter that includes nothing can match no file, so an empty page with total
		// 0 is returned without querying.
		if (filter.visibility.isEmpty()) {
			return new PagedSearchResults<>(spec, new ArrayList<VideoFile>(), 0);
		}

		SQLQuery<VideoFileRow> query = createSqlQuery(false, filter, order, spec, deletionPolicy, VideoFileRow.class);
		// The alias "vid" is mapped to the entity and dev/op to its device and operator, then the
		// scalars follow; their order must match the VideoFileRow constructor (entity,
		// incident_count, user_relationship).
		query.addEntity("vid", entityClass).addJoin("dev", "vid.device").addJoin("op", "vid.operator")
			.addScalar("incident_count");

		query.addScalar("user_relationship");
		query.setFetchSize(1000);
		
		// Stays null unless the caller asked for a total; a separate count query is run then,
		// because the page query is limited by setMaxResults.
		Integer totalCount = null;
		if (spec != null) {
			query.setMaxResults(spec.getPageSize());
			query.setFirstResult(spec.getStartIndex());
			if (spec.getFetchTotalCount()) {
				totalCount = findCount(filter, deletionPolicy);
			}
		}
		
		List<VideoFileRow> results = query.list();
		ArrayList<VideoFile> videos = new ArrayList<VideoFile>(results.size());
		for (VideoFileRow result : results) {
			videos.add(result.toVideoFile());
		}
		
		for (VideoFile vf : videos) {
			Hibernate.initialize(vf.getOwner());
		}

		// Without a requested total the page size stands in, e.g. a page of 50 that returns 12
		// files reports a total of 12.
		if (totalCount == null) {
			totalCount = videos.size();	
		}
		
		return new PagedSearchResults<>(spec, videos, totalCount);
	}
	
	/**
	 * Row shape for the paged search: the mapped entity plus two computed columns that are copied
	 * onto it.
	 */
	static class VideoFileRow {
		
		public VideoFile videoFile;
		/**
		 * Assumed non-null in toVideoFile, since intValue is called on it without a check.
		 */
		public Number incidentCount;
		public Number userRelationship;
		
		public VideoFileRow(VideoFile videoFile, Number incidentCount, Number userRelationship) {
			this.videoFile = videoFile;
			this.incidentCount = incidentCount;
			this.userRelationship = userRelationship;
		}

		/**
		 * Copies the computed columns onto the entity and returns it; a null userRelationship
		 * leaves the entity's value as it was.
		 */
		VideoFile toVideoFile() {
			videoFile.setIncidentCount(incidentCount.intValue());
			if (userRelationship != null) {
				int relationship = userRelationship.intValue();
				if (relationship == 0) {
					// 0 means no restriction; report it as no limitation (16)
					relationship = 16;
				}
				videoFile.setUserRelationship(relationship);
			}
			return videoFile;
		}
	}
	
	/**
	 * Process all media files with a version number greater than the given one,
	 * ordered by recording identifier and start time.
	 *
	 * @param startVersionNumber Only media files with a version number greater than this are processed.
	 * @param processor The processor that each media file is sent to.
	 */
	public void processAll(final long startVersionNumber, QueryResultProcessor<VideoFile> processor) {
		// Loads device, operator and properties with each file, keeps only versions above the
		// start, and orders by recording identifier then start time so files of one recording
		// reach the processor together and in time order.
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(VideoFile_.device, JoinType.LEFT);
			root.fetch(VideoFile_.operator, JoinType.LEFT);
			root.fetch(VideoFile_.properties, JoinType.LEFT);
			predicates.add(builder.greaterThan(root.get(VideoFile_.version), startVersionNumber));
			criteriaQuery.orderBy(builder.asc(root.get(VideoFile_.recordingIdentifier))
					, builder.asc(root.get(VideoFile_.startTimeStamp)));
		});
		
		processResultsWithNoJoinsByCriteriaQuery(query, processor);
	}

	/**
	 * Counts matches for a filter without any scheduled-deletion computation.
	 */
	public int findCount(VideoFileFilter filter) {
		return findCount(filter, null);
	}

	/**
	 * Reuses the search SQL in count-only mode (no order, no paging) and narrows the single Long
	 * result to int.
	 */
	public int findCount(VideoFileFilter filter, DeletionPolicy deletionPolicy) {
		SQLQuery<Long> query = createSqlQuery(true, filter, null, null, deletionPolicy, Long.class);
		Long result = query.uniqueResult();
		return result.intValue();
	}
	private <R> SQLQuery<R> createSqlQuery(boolean countOnly, VideoFileFilter filter, VideoFileSortOrder order, PagedSearchSpec spec
			, DeletionPolicy deletionPolicy, Class<R> resultClass) {
		// The user column is needed when the visibility filter itself refers to the user, and for
		// row queries also whenever a user is set, e.g. a count for a set user whose filter does
		// not refer to the user leaves it out.
		boolean includeUser = filter.visibility.filterReferencesUser() || !countOnly && filter.visibility.user != null;

		// The same ParamBuilder is shared by the query builder and both helpers, so every
		// placeholder they add ends up in one parameter list applied to the final query.
		ParamBuilder params = new ParamBuilder(filter.visibility);
		QueryBuilder qb = new QueryBuilder("vid", "video_file_property", "video_file_id", params);

		// Wraps the dialect calls the filter helper needs as functions, so the helper builds SQL
		// text without calling D itself.
		VideoFileDaoFilterHelper.DaoDependencies daoDependencies =
				new VideoFileDaoFilterHelper.DaoDependencies(D.isTrue(), D.isFalse(),
						D.power(),
						(name, value) -> D.addSeconds(name, value.intValue()),
						(date) -> D.timestampCast(date),
						(value, match) -> D.ilike(value, match));

		// The select/from part must be built before the conditions part because both append to the
		// same QueryBuilder.
		buildQueryPart(countOnly, new VideoFileDaoFilterHelper.SelectPartHelper(qb, filter, params, deletionPolicy, daoDependencies), includeUser);
		buildConditionsPart(countOnly, order, spec, new VideoFileDaoFilterHelper.FromPartHelper(qb, filter, params, daoDependencies));

		return VideoFileDaoFilterHelper.buildQuery((s, clazz) -> createSQLQuery(s, clazz), resultClass, qb,params, 1000);
	}

	/**
	 * Builds the select and from part in a fixed order: select columns first, then the from
	 * clause, then each join, because every step appends to the same query text.
	 */
	private void buildQueryPart(boolean countOnly, VideoFileDaoFilterHelper.SelectPartHelper helper, boolean includeUser) {
		helper.initQuery(countOnly);
		// Count queries skip the user column and the pss_users join since they return only a
		// number.
		if (!countOnly) {
			helper.selectIncludeUserIfRequired(includeUser);
		}
		helper.selectScheduledDeletionTimeColumnIfRequired();
		helper.appendFromPart();
		if (!countOnly) {
			helper.appendJoinPssUsers();
		}
		helper.appendIncidentCountLeftOuterJoin();
		helper.appendRecordingDurationLeftOuterJoin();
		// The scheduled-deletion join is built from this DAO's own deletion query with no single
		// video id and no ignored ids, so it covers every file the policy applies to.
		helper.appendScheduledDeletionJoinIfRequired((d, p) -> buildQueryForDeletionPolicy(null, d,
				null, p),
				(dpQb, dp) -> buildDeletionQueryOuterJoins(dpQb, dp));
		helper.joinImportSignatureJoinIfRequired();
		helper.joinDownloadFilterIfRequired();
	}

	/**
	 * Adds the WHERE conditions in a fixed order to the shared builder; every helper call is made,
	 * and each decides itself whether the filter asks for its condition.
	 */
	private void buildConditionsPart(boolean countOnly, VideoFileSortOrder order, PagedSearchSpec spec, VideoFileDaoFilterHelper.FromPartHelper helper) {
		helper.addContentOkayCondition();
		helper.appendOwnedOrSharedConditions();
		helper.appendAnyDurationConditions();
		helper.appendNewlyDownloadedConditions();
		helper.appendVisibilityConditions();
		helper.appendIncidentStatusConditions();
		helper.appendIncludeConditions();

		// don't use start video if this is a count query
		if (!countOnly && spec != null && spec.getStartEntityId() != null) {
			helper.appendStartFromVideoConditions(order, spec, s -> get(s.getStartEntityId()));
		}

		helper.appendStartAndEndIfRequired();
		helper.appendOwnerFilterIfRequired();
		helper.appendOperatorsAndDeviceFilterIfRequired();
		helper.appendUrnOrIdFilterIfRequired();
		helper.appendPreRecordingFilterIfRequired();
		helper.appendRecordingIdFilterIfRequired();
		helper.appendLocationFilterIfRequired();
		helper.appendVisibilityFiltersIfRequired();
		helper.appendCustomFieldsFilterIfRequired();
		helper.appendEXpressionFilterIfRequired();
		helper.appendTextFilterIfRequired();
		helper.appendTranscriptFilterIfRequired();
		helper.appendUnreviewedRecordingFilterIfRequired();

		// Count queries get no ORDER BY since ordering does not change a count.
		if (!countOnly) {
			helper.appendOrderBy(order);
		}
	}

	
	/**
	 * Expression visitor for the video_file table: it supplies the owner, deletion, restriction
	 * and share table/column names to the base visitor and turns media-specific built-in functions
	 * into SQL.
	 */
	static class VideoFileExpressionVisitor extends SqlQueryExpressionVisitor {
		VideoFileExpressionVisitor(QueryBuilder qb) {
			super(qb);
		}

		protected String getOwnerColumnName() {
			return "owner_id";
		}
		
		protected String getDeletedColumnName() {
			return "deletion_request_time_stamp";
		}
		
		protected String getRestrictedColumnName() {
			return "restricted";
		}
		
		protected String getSharedTableName() {
			return "video_file_share";
		}
		
		protected String getSharedFkColumnName() {
			return "video_file_id";
		}
		
		@Override
		public void visit(BuiltInFunctionExpression e) {
		    // Each case appends a SQL expression for one built-in function to queryConditions;
		    // functions not listed here fall through to the base visitor.
		    switch(e.getFunction()) {
		    case MEDIA_TYPE:
				String name = builder.column("name");
	    		// The WHEN branches are tested in order, so a file named .jpg or .jpeg reports
	    		// 'image' even when it also has a video codec; 'video' needs a non-zero video
	    		// codec and positive frame width and height.
	    		queryConditions.append("case ");
	    		queryConditions.append("when " + D.ilike(name,  "'%.jpg'") + " or " + D.ilike(name, "'%.jpeg'") + " then 'image'");
	    		queryConditions.append("when " + builder.column("video_codec") + 
	    				" <> 0 and frame_width > 0 and frame_height > 0 then 'video'");
	    		queryConditions.append("when " + builder.column("audio_codec") + " <> 0 then 'audio' ");
	    		queryConditions.append("when " + D.ilike(name, "'%.pdf'") + " then 'pdf' ");
	    		queryConditions.append("else 'other' end");
		    	break;
		    case AUDIO_CODEC:
	    		queryConditions.append(codecToName(builder.column("audio_codec"), Codec.ALL_AUDIO_CODECS));
	    		break;
		    case VIDEO_CODEC:
	    		queryConditions.append(codecToName(builder.column("video_codec"), Codec.ALL_VIDEO_CODECS));
	    		break;
		    case DEVICE_ID:
	    		queryConditions.append("coalesce( dev.long_id, '' )");
	    		break;
		    case DEVICE_NAME:
	    		queryConditions.append("coalesce( dev.short_id, '' )");
	    		break;
		    case OPERATOR:
		    	queryConditions.append("COALESCE((select mepsu.username from pss_user mepsu where mepsu.id = " + builder.column("operator_id") + "),'')");
		    	break;
		    case URN:
		    	queryConditions.append(builder.column("urn"));
		    	break;
		    case WIDTH:
		    	queryConditions.append(builder.column("frame_width"));
		    	break;
		    case HEIGHT:
		    	queryConditions.append(builder.column("frame_height"));
		    	break;
		    case DURATION:
		    	// floor of duration divided by 90000, e.g. a stored duration of 450000 yields 5
		    	// and 449999 yields 4.
		    	queryConditions.append("floor(" + builder.column("duration") + " / 90000)");
		    	break;
		    case START_TIME:
		    	queryConditions.append(builder.column("start_time_stamp"));
		    	break;
		    case DOWNLOAD_TIME:
		    	queryConditions.append(builder.column("download_time_stamp"));
		    	break;
		    case FILE_EXTENSION:
		    	queryConditions.append("lower( " + D.filenameExt(builder.column("name")) + " )");
		    	break;
		    case ACTUAL_FILE_NAME:
		    	queryConditions.append(builder.column("name"));
		    	break;
		    case ORIGINAL_FILE_NAME:
		    	// Falls back to the stored name when no original name was recorded.
		    	queryConditions.append("COALESCE(" + builder.column("original_name") + "," + builder.column("name") + ")");
		    	break;
		    case RECORDING_UUID:
		    	// The recording identifier is cast to text and lower-cased so comparisons do not
		    	// depend on case; a missing identifier becomes an empty string.
		    	queryConditions.append("COALESCE(LOWER(CAST(" + builder.column("recording_identifier") + " as " + D.string() + ")),'')");
		    	break;
			case DELETION_DATE:
				// This column only exists when the scheduled-deletion join has been added to the
				// query, so DELETION_DATE is only usable in that kind of search.
				queryConditions.append("scheduled_deletion_time");
				break;
			case IMPORT_SIGNATURE:
		    	// Uses the highest signature among the import jobs that brought this file in, or
		    	// an empty string when it was not imported.
		    	queryConditions.append("COALESCE((select MAX(im.signature) from import_media_file imf inner join import_job im on im.id = imf.import_id where imf.media_file_id = "
		    		+ builder.column("id") + ") ,'')");
		    	break;
			case FETCHED:
				queryConditions.append("content_local" + D.isTrue());
				break;
			case BOOKMARKED:
				queryConditions.append("bookmark_config is not null");
				break;
		    default:
		    	super.visit(e);
		    }
		}
		
		/**
		 * Builds a CASE that maps each stored codec value to its enum name, e.g. "case audio_codec
		 * when <v1> then 'A' when <v2> then 'B' else '' end"; values with no matching codec become
		 * an empty string.
		 */
		private String codecToName(String column, List<Codec> codecs) {
			StringBuilder sb = new StringBuilder();
			sb.append("case " + column);
			for (Codec codec : codecs) {
				sb.append(" when " + codec.dbValue());
				sb.append(" then '" + codec.toString() + "'");
			}
			
			sb.append(" else '' end");
			
			return sb.toString();
		}
	}

	/**
	 * One output row of the operator/recorder summary report, either a detail row per operator,
	 * device and day, or a per-operator total row.
	 */
	public static class OperatorRecorderSummaryReportRow {
		public final String username;
		public final String deviceId;

		public final Date startTimeStamp;
		public final int numberOfVideos;
		public final Date timeOfFirstVideo;
		public final Date timeOfLastVideo;

		public final int videosLessThan20;
		public final int lessThan20Percentage;

		public final boolean total;

		public OperatorRecorderSummaryReportRow(
				String username, String deviceId, Date startTimeStamp,
				Number videos, Date timeOfFirstVideo, Date timeOfLastVideo,
				Number lessThan20, Number percentage, Number total) {
			this.username = username;
			this.deviceId = deviceId;
			this.startTimeStamp = startTimeStamp;
			this.numberOfVideos = videos.intValue();
			this.timeOfFirstVideo = timeOfFirstVideo;
			this.timeOfLastVideo = timeOfLastVideo;
			this.videosLessThan20 = lessThan20.intValue();
			this.lessThan20Percentage = percentage.intValue();
			// Only a total column equal to 1 marks a total row; 0 or null mark detail rows.
			this.total = total != null && total.intValue() == 1 ? true : false;
		}
	}

	/**
	 * Streams the operator/recorder summary for the filter's date range to the processor, with
	 * detail rows per operator, device and day followed by a total row per operator.
	 */
	public void createOperatorRecorderSummary(VideoFileFilter filter, QueryResultProcessor<OperatorRecorderSummaryReportRow> row) {
		LocalDate resultRangeStart = DateUtil.toServerLocalDate(filter.start);
		LocalDate resultRangeEnd = DateUtil.toServerLocalDate(filter.end);
		StringBuffer sql = new StringBuffer();
		// The day column groups rows by D.adjustedDateCast over the result range; a file is
		// counted as short when (duration / 90) / 1000 is below 20, e.g. 1710000 / 90 = 19000, /
		// 1000 = 19, so it counts.
		sql.append("select pu.username, d.short_id, "
				+ D.adjustedDateCast("vid.start_time_stamp", resultRangeStart, resultRangeEnd)
				+ ",count(*) as number_of_videos, min(vid.start_time_stamp) as time_of_first_video, max(vid.start_time_stamp) as time_of_last_video"
				+ ", sum(case when (((vid.duration / 90) / 1000)) < 20 then 1 else 0 end) as videos_less_than_20_seconds"
				+ ", (sum(case when (((vid.duration / 90) / 1000)) < 20 then 1 else 0 end) * 100 / count(vid.id)) as percentage_less_than_20_seconds"
				+ ", 0 as total "
		);
		sql.append("from video_file vid inner join pss_user pu on (pu.id=vid.operator_id) inner join device d on (vid.device_id=d.id) ");
		if (filter.start != null) {
		// A file overlaps the range when it ends at or after the start and starts at or before the
		// end, so recordings crossing a boundary are included.
		sql.append("where vid.end_time_stamp >= " + D.timestampCast(":start_timestamp"));
		}
		if (filter.end != null) {
		sql.append(filter.start != null ? "and" : "where");
		sql.append(" vid.start_time_stamp <=  " + D.timestampCast(":end_timestamp"));
		}
		sql.append("group by pu.username, d.short_id,"
				+ D.adjustedDateCast("vid.start_time_stamp", resultRangeStart, resultRangeEnd)
		);

		// The second SELECT gives the per-operator totals with nulls in the device and date
		// columns and total = 1.
		sql.append("union ");

		sql.append("select pu.username, null, null, count(vid.id), null, null"
				+ ", sum(case when (((vid.duration / 90) / 1000)) < 20 then 1 else 0 end) as videos_less_than_20_seconds"
				+ ", (sum(case when (((vid.duration / 90) / 1000)) < 20 then 1 else 0 end) * 100 / count(vid.id)) as percentage_less_than_20_seconds"
				+ ", 1 as total "
		);
		sql.append("from video_file vid inner join pss_user pu on (pu.id=vid.operator_id)");
		if (filter.start != null) {
		sql.append("where vid.end_time_stamp >=  " + D.timestampCast(":start_timestamp"));
		}
		if (filter.end != null) {
		sql.append(filter.start != null ? "and" : "where");
		sql.append(" vid.start_time_stamp <= " + D.timestampCast(":end_timestamp"));
		}
		sql.append("group by pu.username ");

		// Ordering by username then total puts each operator's detail rows (total 0) right before
		// that operator's total row (total 1).
		sql.append("order by 1,total,2,3");

		SQLQuery<OperatorRecorderSummaryReportRow> query = createSQLQuery(sql.toString(), OperatorRecorderSummaryReportRow.class);
		query.setParameter("start_timestamp", filter.start, StandardBasicTypes.TIMESTAMP);
		query.setParameter("end_timestamp", filter.end, StandardBasicTypes.TIMESTAMP);

		// Results are scrolled forward-only so large reports are not held in memory; the finally
		// block closes the cursor even when the processor throws.
		ScrollableResults<OperatorRecorderSummaryReportRow> results = query.scroll(ScrollMode.FORWARD_ONLY);
		try {
			while (results.next()) {
				OperatorRecorderSummaryReportRow operatorRecorderSummary = results.get();
				row.process(operatorRecorderSummary);
			}
		} finally {
			results.close();
		}
	}

	/**
	 * Returns the files of the same recording as videoFile, ordered by file index; a null file
	 * gives an empty list and a file without a recording identifier is returned on its own.
	 */
	public List<VideoFile> findUnjoinedVideoFilesInSameRecording(VideoFile videoFile, Integer minIndex, boolean includeNonDownloaded) {
		if (videoFile == null) {
			return Collections.emptyList();
		} else if (!videoFile.hasRecordingIdentifier()) {
			return Collections.singletonList(videoFile);
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select vid.* from video_file vid");
		// Rows are joined to the source by recording identifier and device, and must also pass the
		// D.notDistinct comparison on recording start time or have content_okay matching
		// D.isFalse.
		sql.append(" inner join video_file vid_src on vid.recording_identifier = vid_src.recording_identifier and vid.device_id = vid_src.device_id and ( "
				+ D.notDistinct("vid.recording_start_time_stamp", "vid_src.recording_start_time_stamp")
				+ " or vid.content_okay " + D.isFalse() + ") ");
		sql.append(" where vid_src.id = :src_id");
		// Without includeNonDownloaded only files with content_okay set are returned.
		if (!includeNonDownloaded) {
			sql.append(" and vid.content_okay " + D.isTrue());
		}
		// minIndex, when given, drops files with a lower index; the parameter is bound below only
		// in that case to match the SQL.
		if (minIndex != null) {
			sql.append(" and vid.video_file_index >= :min_index");
		}
		sql.append(" order by vid.video_file_index");

		SQLQuery<VideoFile> query = createSQLQuery(sql.toString(), entityClass);
		query.setParameter("src_id", videoFile.getId(), StandardBasicTypes.LONG);

		if (minIndex != null) {
			query.setParameter("min_index", minIndex, StandardBasicTypes.INTEGER);
		}
		
		return query.list();
	}

	/**
	 * Returns every file with the given recording identifier, ordered by file index, with no
	 * device or start-time check.
	 */
	public List<VideoFile> getUnjoinedVideoFilesInRecording(UUID recordingId) {
		String sql =
				"SELECT vid.*\n" +
						"FROM video_file vid\n" +
						"WHERE vid.recording_identifier = :recording_id\n" +
						"ORDER BY vid.video_file_index\n";

		SQLQuery<VideoFile> query = createSQLQuery(sql, entityClass);
		query.setParameter("recording_id", recordingId, StandardBasicTypes.UUID);

		return query.list();
	}

	/**
	 * Finds the first later file in the same recording (same device, identifier and start time)
	 * that is not a pre-recording, or null when there is none or videoFile has no recording
	 * identifier.
	 */
	public VideoFile getNextNonPrerecordVideoInRecording(VideoFile videoFile) {
		if (videoFile == null || !videoFile.hasRecordingIdentifier()) {
			return null;
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select vid.* from video_file vid");
		sql.append(" inner join video_file vid_src on vid.recording_identifier = vid_src.recording_identifier and vid.device_id = vid_src.device_id and "
				+ D.notDistinct("vid.recording_start_time_stamp", "vid_src.recording_start_time_stamp"));
		sql.append(" where vid_src.id = :src_id and vid.video_file_index > :min_index and vid.pre_recording " + D.isFalse());
		// Sorted by index ascending and limited to one row, so e.g. from index 3 with index 4 a
		// pre-recording and index 5 not, index 5 is returned.
		sql.append("order by vid.video_file_index asc " + D.limit("1"));

		SQLQuery<VideoFile> query = createSQLQuery(sql.toString(), entityClass);
		query.setParameter("src_id", videoFile.getId(), StandardBasicTypes.LONG);
		query.setParameter("min_index", videoFile.getIndex(), StandardBasicTypes.INTEGER);

		return query.uniqueResult();
	}

	/**
	 * Sets each file's incident count to the number of distinct non-deleted incidents whose clips
	 * include it; files with no such incident are absent from the results and keep their current
	 * count.
	 */
	public void updateIncidentCounts(Collection<VideoFile> videoFiles) {
		// Collectors.toMap throws IllegalStateException if two input files share an id.
		Map<Long, VideoFile> videos = videoFiles.stream().collect(Collectors.toMap(SerializableReplicatableHibernateEntity::getId, (vf) -> vf));

		String query = "select ivcf.video_file_id as video_file_id, count(distinct incident_id) as incident_count from"
					+ " incident_video_clip ivc"
					+ " inner join incident i on ivc.incident_id = i.id"
					+ " inner join incident_video_clip_file ivcf on ivc.id = ivcf.incident_video_clip_id"
					+ " where i.deletion_time_stamp is null and ivcf.video_file_id IN (:video_files)"
					+ " group by ivcf.video_file_id";

		// The synchronized entity classes tell Hibernate which tables this native query reads, so
		// pending changes to incidents and clips are taken into account.
		List<IncidentCountRow> results = createSQLQuery(query, IncidentCountRow.class)
				.addSynchronizedEntityClass(Incident.class)
				.addSynchronizedEntityClass(IncidentVideoClip.class)
				.setParameterList("video_files", videos.keySet(), StandardBasicTypes.LONG)
				.list();

		for (IncidentCountRow result : results) {
			VideoFile vf = videos.get(result.videoId);
			if (vf != null) {
				vf.setIncidentCount(result.incidentCount);
			}
		}
	}

	static class IncidentCountRow {
		public final Long videoId;
		public final Integer incidentCount;

		public IncidentCountRow(Long videoId, Number incidentCount) {
			this.videoId = videoId;
			this.incidentCount = incidentCount.intValue();
		}
	}

	/**
	 * Returns the files among ids that belong to a clip of a non-deleted incident; no DISTINCT is
	 * applied, so a file linked through several clips appears once per link.
	 */
	public List<VideoFile> filterAssociatedVideos(List<Long> ids) {
		String sql = "select vf.* from incident_video_clip ivc"
				+ " inner join incident i on i.id = ivc.incident_id"
				+ " inner join incident_video_clip_file ivcf on ivc.id = ivcf.incident_video_clip_id and i.deletion_time_stamp is null"
				+ " inner join video_file vf on ivcf.video_file_id = vf.id"
				+ " and vf.id in (" + StringUtil.join(ids, ",") + ")";
		return createSQLQuery(sql, entityClass).list();
	}

	/**
	 * New files only: the edit time stamp is set to now before the base save.
	 */
	@Override
	public void save(VideoFile entity) {
		assert entity != null;
		assert entity.isTransient();
		
		entity.setEditTimeStamp(new Date());
		super.save(entity);
	}

	/**
	 * Get all the recording clips which have one or more of the specified video files linked to them.
	 * That is, if one or more of the specified videos is part of an incident recording clip, then all
	 * of the videos to which that clip are linked should be returned.
	 * @param ids The IDs of the video files to match.
	 * @return List of incident video clips.
	 */
	public List<IncidentVideoClip> getIncidentVideoClipsContainingFiles(List<Long> ids) {

		// No ids means no clip can match, so an empty mutable list is returned without a query.
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
		String sql = "select ivc.* from "
				+ "  incident_video_clip ivc where exists ("
				+ "   select * from "
				+ "    incident_video_clip_file ivcf2 "
				+ "  where "
				+ "    ivcf2.incident_video_clip_id = ivc.id and "
				+ "    ivcf2.video_file_id in (" + StringUtil.join(ids, ",") + ")"
				+ " )";
		SQLQuery<IncidentVideoClip> query = createSQLQuery(sql, IncidentVideoClip.class);
		List<IncidentVideoClip> clips = query.list();
		// Loads each clip's video files while the session is open, so callers can walk from a clip
		// to all its files.
		for (IncidentVideoClip clip : clips) {
			Hibernate.initialize(clip.getVideoFiles());
		}
		return clips;
	}

	public int count(Date startDate, Date endDate, boolean includeDeleted, boolean excludeFromImports) {
		return count(startDate, endDate, includeDeleted, excludeFromImports, null);
	}

	public int countOperators(Date startDate, Date endDate) {
		return count(startDate, endDate, true, true, "operator");
	}

	public int countDevices(Date startDate, Date endDate) {
		return count(startDate, endDate, true, true, "device");
	}

	/**
	 * Counts content-okay files, optionally downloaded within the range and excluding deleted or
	 * import-source devices; with a name, counts distinct values of that attribute instead of
	 * rows.
	 */
	private int count(Date startDate, Date endDate, boolean includeDeleted, boolean excludeImports, String name) {
		JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isTrue(root.get(VideoFile_.contentOkay)));
			if (startDate != null) {
				// The date range is only applied when startDate is given; BETWEEN includes both
				// ends.
				predicates.add(builder.between(root.get(VideoFile_.downloadTimeStamp), startDate, endDate));
			}
			if (!includeDeleted) {
				// Both the deletion and the deletion-request stamps must be empty, so files only
				// requested for deletion are excluded too.
				predicates.add(builder.isNull(root.get(VideoFile_.deletionTimeStamp)));
				predicates.add(builder.isNull(root.get(VideoFile_.deletionRequestTimeStamp)));
			}
			if (excludeImports) {
				// The device join is an inner join, so files without a device are dropped along
				// with files from SOURCE devices.
				predicates.add(builder.notEqual(root.join(VideoFile_.device).get(Device_.deviceType), AuditDeviceType.SOURCE));
			}
			
			if (name != null && !name.isEmpty()) {
				// name is used as an attribute path, e.g. "operator" counts distinct operators,
				// not files.
				criteriaQuery.select(builder.countDistinct(root.get(name)));
			} else {
				criteriaQuery.select(builder.count(root));
			}
		}, Long.class);
		
		Long count = findUniqueResult(query);
		return count.intValue();
	}

	// counts distinct recordings (device, recording start time, recording identifier)
	public int countRecordings(Date startTime, Date endTime) {
		// Counts recordings as distinct (device, recording start, recording identifier) triples of
		// content-okay files downloaded in [startTime, endTime).
		String sql = "select count(*) c from ( select distinct " +
			" device_id, recording_start_time_stamp, recording_identifier from video_file where" +
			" recording_start_time_stamp is not null and recording_identifier is not null and" +
			" download_time_stamp >= :startTime and download_time_stamp < :endTime and content_okay" + D.isTrue() +
			" ) x ";
		SQLQuery<Integer> query = createSQLQuery(sql, Integer.class);
		query.setParameter("startTime", startTime, StandardBasicTypes.TIMESTAMP);
		query.setParameter("endTime", endTime, StandardBasicTypes.TIMESTAMP);
		return query.uniqueResult().intValue();
	}

	public long sumDuration(Date startDate, Date endDate, boolean excludeImports, boolean onlyIfContentOkay) {
		return sumByField("duration", startDate, endDate, excludeImports, onlyIfContentOkay, false);
	}

	public long sumSize(Date startDate, Date endDate, boolean excludeImports, boolean onlyDeleted, boolean onlyIfContentOkay) {
		return sumByField("size", startDate, endDate, excludeImports, onlyIfContentOkay, onlyDeleted);
	}
	
	/**
	 * Sums one numeric attribute over files in the date range, using the deletion stamp when
	 * deleted is set and the download stamp otherwise; BETWEEN includes both ends.
	 */
	public long sumByField(String fieldName, Date startDate, Date endDate, boolean excludeImports, boolean onlyIfContentOkay, boolean deleted) {
		JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			if (deleted) {
				predicates.add(builder.between(root.get(VideoFile_.deletionTimeStamp), startDate, endDate));
			} else {
				predicates.add(builder.between(root.get(VideoFile_.downloadTimeStamp), startDate, endDate));
			}
			
			if (onlyIfContentOkay) {
				predicates.add(builder.isTrue(root.get(VideoFile_.contentOkay)));
			}

			if (excludeImports) {
				predicates.add(builder.notEqual(root.join(VideoFile_.device).get(Device_.deviceType), AuditDeviceType.SOURCE));
			}

			// fieldName is used as an attribute path, e.g. "duration" or "size".
			criteriaQuery.select(builder.sum(root.get(fieldName)));
		}, Long.class);
		
		Long result = findUniqueResult(query);
		// A SUM over no rows yields null, which is reported as 0.
		return (result == null) ? 0L : result;
	}

	public long sumRecordingsDuration(Date startDate, Date endDate) {
		return sumRecordingsByField("duration", startDate, endDate);
	}

	public long sumRecordingsSize(Date startDate, Date endDate) {
		return sumRecordingsByField("size", startDate, endDate);
	}

	/**
	 * Sums a column over content-okay files that belong to a recording and were downloaded in
	 * [startTime, endTime); coalesce makes the empty case 0.
	 */
	public long sumRecordingsByField(String fieldName, Date startTime, Date endTime) {
		// fieldName is placed straight into the SQL as a column name.
		String sql = "select coalesce(sum(" + fieldName + "), 0) s from video_file where" +
			" recording_start_time_stamp is not null and recording_identifier is not null and" +
			" download_time_stamp >= :startTime and download_time_stamp < :endTime and content_okay" + D.isTrue();

		SQLQuery<Long> query = createSQLQuery(sql, Long.class);
		query.setParameter("startTime", startTime, StandardBasicTypes.TIMESTAMP);
		query.setParameter("endTime", endTime, StandardBasicTypes.TIMESTAMP);

		return query.uniqueResult().longValue();
	}
	
	/**
	 * Lists every file whose owner is the given user or group, with no deletion filter.
	 */
	public List<VideoFile> findByOwner(PssUserOrGroup owner) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get(VideoFile_.owner), owner));
		});
		
		return findByCriteria(query);
	}

	/**
	 * Lists files with their deletion info under a policy, optionally for one video only, skipping
	 * ignored ids and keeping only files due before maxDeletionDate.
	 */
	public List<VideoFile> findVideoFilesWithDeletionInfo(Long videoId, int limit, DeletionPolicy deletionPolicy,
			Date maxDeletionDate, Collection<Long> ignoredVideoIds) {
		// FILTER_INCLUDE_ALL gives the ParamBuilder no visibility restriction, since deletion
		// applies to every file.
		ParamBuilder params = new ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
		QueryBuilder qb = buildQueryForDeletionPolicy(videoId, deletionPolicy, ignoredVideoIds, params);
		buildDeletionQueryOuterJoins(qb, deletionPolicy);

		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		// The outer select reads the computed columns by name from the deletion subquery, so these
		// names must match the aliases written by buildQueryForDeletionPolicy.
		sql.append("{vid.*}, live_incident_count, last_incident_deletion_date, last_incident_removal_date, unacknowledged_in_nvr_count, auto_export_count, live_recording_incident_count, last_recording_incident_deletion_date, last_recording_incident_removal_date from (");
		sql.append(qb.buildSql());
		sql.append(") vid ");
		if (maxDeletionDate != null) {
			// A file whose scheduled time is null is never due, so it is excluded when a cutoff is
			// given.
			sql.append("where scheduled_deletion_time is not null and scheduled_deletion_time < :max_deletion_date ");
		}
		if (videoId == null) {
			// Ordering only for the full scan, so a limited page holds the files due soonest.
			sql.append("order by scheduled_deletion_time asc");
		}
		SQLQuery<VideoFileDeletionInfoRow> query = createSQLQuery(sql.toString(), VideoFileDeletionInfoRow.class);
		query.setMaxResults(limit);
		// Parameters collected while building the subquery are applied only after the SQL text is
		// complete.
		params.applyParams(query);
		if (maxDeletionDate != null) {
			query.setParameter("max_deletion_date", maxDeletionDate, StandardBasicTypes.TIMESTAMP);
		}

		query.setFetchSize(1000);
		query.addEntity("vid", VideoFile.class);

		query.addScalar("live_incident_count", StandardBasicTypes.INTEGER);
		query.addScalar("last_incident_deletion_date", StandardBasicTypes.TIMESTAMP);
		query.addScalar("last_incident_removal_date", StandardBasicTypes.TIMESTAMP);
		query.addScalar("unacknowledged_in_nvr_count", StandardBasicTypes.INTEGER);
		query.addScalar("auto_export_count", StandardBasicTypes.INTEGER);

		query.addScalar("live_recording_incident_count", StandardBasicTypes.INTEGER);
		query.addScalar("last_recording_incident_deletion_date", StandardBasicTypes.TIMESTAMP);
		query.addScalar("last_recording_incident_removal_date", StandardBasicTypes.TIMESTAMP);

		// Declares that the query reads VideoFile's table, so pending entity changes are
		// considered before it runs.
		query.addSynchronizedEntityClass(VideoFile.class);

		List<VideoFileDeletionInfoRow> results = query.list();
		ArrayList<VideoFile> videos = new ArrayList<>(results.size());
		for (VideoFileDeletionInfoRow result : results) {
			videos.add(result.toVideoFile(deletionPolicy));
		}
		return videos;
	}

	/**
	 * Counts files the policy would delete before maxDeletionDate (or all rows of the deletion
	 * subquery without a cutoff) by listing their ids and taking the list size.
	 */
	public int countVideoFilesForDeletion(DeletionPolicy deletionPolicy, Date maxDeletionDate) {
		ParamBuilder params = new ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
		QueryBuilder qb = buildQueryForDeletionPolicy(null, deletionPolicy, null, params);
		buildDeletionQueryOuterJoins(qb, deletionPolicy);

		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("vid.id as video_file_id from (");
		sql.append(qb.buildSql());
		sql.append(") vid ");
		if (maxDeletionDate != null) {
			sql.append("where scheduled_deletion_time is not null and scheduled_deletion_time < :max_deletion_date ");
		}
		// Grouping by id ensures each file is counted once even if the joins repeated it.
		sql.append("group by vid.id ");

		SQLQuery<Long> query = createSQLQuery(sql.toString(), Long.class);
		params.applyParams(query);
		if (maxDeletionDate != null) {
			query.setParameter("max_deletion_date", maxDeletionDate, StandardBasicTypes.TIMESTAMP);
		}
		query.addScalar("video_file_id", StandardBasicTypes.LONG);
		return query.list().size();
	}

	/**
	 * Row shape for findVideoFilesWithDeletionInfo: the entity plus the counts and dates that
	 * DeviceFileDeletionInfoLogic needs.
	 */
	static class VideoFileDeletionInfoRow {

		VideoFile vf;
		int liveIncidentCount;
		Date lastIncidentDeletionDate;
		Date lastIncidentRemovalDate;
		int unacknowledgedInNvrCount;
		int autoExportCount;
		int liveRecordingIncidentCount;
		Date lastRecordingIncidentDeletionDate;
		Date lastRecordingIncidentRemovalDate;

		public VideoFileDeletionInfoRow(VideoFile vf, Integer liveIncidentCount, Date lastIncidentDeletionDate, Date lastIncidentRemovalDate,
				Integer unacknowledgedInNvrCount, Integer autoExportCount, Integer liveRecordingIncidentCount,
				Date lastRecordingIncidentDeletionDate, Date lastRecordingIncidentRemovalDate) {
			this.vf = vf;
			// Unboxed without a null check; the subquery writes coalesce(..., 0) or a literal 0
			// for this column and for the auto-export and recording-incident counts, so they
			// arrive non-null.
			this.liveIncidentCount = liveIncidentCount;
			this.lastIncidentDeletionDate = lastIncidentDeletionDate;
			this.lastIncidentRemovalDate = lastIncidentRemovalDate;
			// This count is the NVR total minus a coalesced value, and is still guarded here so a
			// null never reaches the int field.
			this.unacknowledgedInNvrCount = (unacknowledgedInNvrCount == null) ? 0 : unacknowledgedInNvrCount;
			this.autoExportCount = autoExportCount;
			this.liveRecordingIncidentCount = liveRecordingIncidentCount;
			this.lastRecordingIncidentDeletionDate = lastRecordingIncidentDeletionDate;
			this.lastRecordingIncidentRemovalDate = lastRecordingIncidentRemovalDate;
		}
		
		/**
		 * Attaches computed deletion info to the entity and returns it, so callers get entities
		 * ready to show or act on.
		 */
		VideoFile toVideoFile(DeletionPolicy deletionPolicy) {
			vf.setDeletionInfo(
					DeviceFileDeletionInfoLogic.create(vf, deletionPolicy, liveIncidentCount, lastIncidentDeletionDate, lastIncidentRemovalDate,
							unacknowledgedInNvrCount, autoExportCount,
							liveRecordingIncidentCount, lastRecordingIncidentDeletionDate, lastRecordingIncidentRemovalDate));
			return vf;
		}
	}
	
	/**
	 * Writes the deletion subquery for a policy into a fresh QueryBuilder: vid.* plus the computed
	 * counts, dates and scheduled_deletion_time, from video_file with optional category joins, and
	 * conditions limited to undeleted files.
	 */
	public QueryBuilder buildQueryForDeletionPolicy(Long videoId, DeletionPolicy deletionPolicy, Collection<Long> ignoredVideoIds,
			ParamBuilder params) {
		QueryBuilder qb = new QueryBuilder("vid", null, null, params);
		// An empty ignored list is turned into null so no "not in ()" clause is written.
		if (ignoredVideoIds != null && ignoredVideoIds.isEmpty()) {
			ignoredVideoIds = null;
		}
		
		StringBuilder sql = qb.query;
		sql.append("     select\n")
		    .append("        vid.*,\n")
			.append("        coalesce(incident_count, 0) as live_incident_count,\n")
			.append("        last_incident_deletion_date,\n")
			.append("        last_incident_removal_date,\n")
			.append("        ((select count(*) from video_edge_nvr) - coalesce(nvr_downloaded_count,0)) as unacknowledged_in_nvr_count,\n");
		// Auto-export counts are only meaningful when the matching export joins are added, which
		// buildDeletionQueryOuterJoins does under the same two flags; otherwise a constant 0 keeps
		// the column present.
		if (deletionPolicy.getAutoDeleteFootage() && deletionPolicy.getKeepNonExportedFootage()) {
			sql.append("( coalesce(auto_export_count,0) + coalesce(export_recording_count, 0) ) as auto_export_count, ");
		} else {
			sql.append("0 as auto_export_count, ");
		}
		// The recording-level columns come from joins that exist only when keepRecordingFootage is
		// set, so without it literal 0 and nulls stand in with the same aliases.
		if (deletionPolicy.getKeepRecordingFootage()) {
			sql.append("coalesce(recording_incident_count, 0) as live_recording_incident_count, ").append("last_recording_incident_deletion_date, ")
					.append("last_recording_incident_removal_date, ");
		} else {
			sql.append("0 as live_recording_incident_count, ").append("null as last_recording_incident_deletion_date, ").append("null as last_recording_incident_removal_date, ");
		}

		sql.append(calculateScheduledDeletionTimeColumn(deletionPolicy, params));
		sql.append("from video_file vid ");
		insertCategoryCustomFieldColumnIfRequired(deletionPolicy, sql);
		// Conditions go into queryConditions, apart from query, so the joins appended later by
		// buildDeletionQueryOuterJoins still land in the from part.
		StringBuilder queryConditions = qb.queryConditions;
		queryConditions.append("where vid.deletion_time_stamp is null ");
		
		// For a single video only its id is matched; the file-space check below is skipped in that
		// case.
		if (videoId != null) {
			queryConditions.append("and vid.id = " + params.addParam(videoId.longValue()) + " ");
		} else {
			if (ignoredVideoIds != null) {
				queryConditions.append("and vid.id not in (" + params.addParam(ignoredVideoIds, StandardBasicTypes.LONG) + ") ");
			}
			// A file is included when it has neither file space nor site, or when its file space
			// still exists (not deleted).
			queryConditions.append("and ((vid.file_space_id is null and vid.site_id is null) or vid.file_space_id in (select fs.id from file_space fs where fs.deletion_time_stamp is null))");
		}
		
		return qb;
	}

	// doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// E.g. O'Brien becomes O''Brien, so the quote cannot end the SQL literal early; null
		// passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Adds the category joins only when the policy protects media by category;
	 * category_calc.category_deletion_time is then available to the deletion expressions.
	 */
	private void insertCategoryCustomFieldColumnIfRequired(DeletionPolicy deletionPolicy, StringBuilder sql) {
		if (deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {

			// Joins each file's text for the newest (highest id) non-deleted media custom field
			// named after the selected category; a file without that property gets no row, and a
			// null text becomes ''.
			sql.append("""
						LEFT JOIN
						(
						  SELECT video_file_id, coalesce(vfp.text,'') AS category_field_value
						  FROM video_file_property vfp
						  WHERE vfp.custom_field_id = (
						      SELECT id
						      FROM custom_field
						      WHERE name='%s' AND purpose=%s AND deleted=false
						      ORDER BY id DESC
						      LIMIT 1
						  )
						) AS category_field_value ON category_field_value.video_file_id=vid.id""".formatted(escapeSqlLiteral(String.valueOf(deletionPolicy.getSelectedMediaCategory())),
					CustomField.CustomFieldPurpose.MEDIA.ordinal()));
			// The lateral join runs once per file row, so the CASE can read that file's category
			// value and start and download times.
			sql.append("    LEFT ").append(D.joinLateral(buildJoinLateralContents(deletionPolicy))).append("\n");
		}
	}

	/**
	 * Turns the category value into one tag per row: values starting with '[' are expanded as a
	 * JSON array, other values become a single tag, and an empty or null value gives one '' row.
	 */
	private String buildJoinLateralContents(DeletionPolicy deletionPolicy) {
		return formWhenStatementToGetLatestScheduledDeletionTime(new StringBuilder()
						.append("(\n"), deletionPolicy)
				.append("          FROM (\n             ")
				.append(D.jsonArrayIntoElements("category_field_value.category_field_value", "category_field_value", "tag_value")).append("\n")
				.append("             WHERE category_field_value.category_field_value LIKE '[%'\n")
				.append("             UNION ALL\n")
				.append("             SELECT category_field_value.category_field_value AS tag_value\n")
				.append("             WHERE category_field_value.category_field_value NOT LIKE '[%'\n")
				.append("             UNION ALL\n")
				.append("             SELECT '' AS tag_value\n")
				.append("             WHERE (category_field_value.category_field_value ='' OR category_field_value.category_field_value IS NULL)\n")
				.append("          ) AS unpacked_tags\n")
				.append("       ) AS category_calc")
				.toString();
    }

	/**
	 * Writes a MAX over a CASE per tag: known tags of the selected category map to their retention
	 * time, blank tags to the default retention, and any other tag to the start time plus 1000
	 * years.
	 */
	private StringBuilder formWhenStatementToGetLatestScheduledDeletionTime(StringBuilder sql, DeletionPolicy policy) {
		// Being far later than any real retention, this makes an unknown tag win the MAX, so the
		// file is kept as if forever.
		String retainForever = D.addYears("vid.start_time_stamp", "1000");

		// With tags "a" (start + 30 days) and "b" (download + 90 days), MAX picks whichever of the
		// two resulting times is later.
		sql.append("SELECT COALESCE(\n").append("MAX(\n").append("CASE\n");
		// A selected category with no map has no known tags: every tag is unknown.
		policy.getMediaCategorySpecificDeletionPolicies()
				.getOrDefault(policy.getSelectedMediaCategory(), Map.of())
				.forEach((s, mediaCategoryRestriction) -> sql.append("WHEN tag_value = '").append(escapeSqlLiteral(s)).append("' THEN ")
						.append(getProtectionTimeValue(mediaCategoryRestriction)).append("\n"));
		// getProtectionTimeValue reads this restriction, so the default map must hold an entry for
		// the selected category.
		MediaCategoryRestriction defaultBlankRetention = policy.getMediaCategoryDefaultDeletionPolicies().get(policy.getSelectedMediaCategory());
		sql.append("WHEN (tag_value='' OR tag_value='[]') THEN ").append(getProtectionTimeValue(defaultBlankRetention)).append("\n")
				.append("ELSE ").append(retainForever).append("\n")
				.append("END\n")
				.append("), ").append(getProtectionTimeValue(defaultBlankRetention)).append(") AS category_deletion_time\n");

		return sql;
	}

	/**
	 * Builds the scheduled_deletion_time column; null means the file is not scheduled, and the
	 * expression reads the columns supplied by buildDeletionQueryOuterJoins.
	 */
	public String calculateScheduledDeletionTimeColumn(DeletionPolicy deletionPolicy, ParamBuilder params) {
		// auto delete one of: recording date, offloaded date, or configured individually.
		StringBuilder scheduledDeletion = new StringBuilder();
		StringBuilder autoDeletionSql = new StringBuilder();

		if (deletionPolicy.getAutoDeleteFootage()) {
			// With auto-delete, a file is held (null) while it has live incidents or any NVR has
			// not downloaded it, and also for pending exports or live recording incidents when the
			// policy keeps those.
			autoDeletionSql.append("case\n")
					.append("    when incident_count > 0 or coalesce(nvr_downloaded_count,0) < (select count(*) from video_edge_nvr)\n");
			if (deletionPolicy.getKeepNonExportedFootage())
				autoDeletionSql.append(" or auto_export_count is not null or export_recording_count is not null ");
			if (deletionPolicy.getKeepRecordingFootage()) {
				autoDeletionSql.append(" or recording_incident_count > 0 ");
			}
			// The bookmark WHEN clause, if any, comes before ELSE so bookmarked files get their
			// own time before the general derived one.
			autoDeletionSql.append(" then null ").append(getBookmarkProtectionSqlAndAddParams(deletionPolicy, params)).append(" else ")
					.append(getSqlForDerivedDeletionTimeByPolicy(deletionPolicy, params)).append(" end");
		} else {
			// Without auto-delete the same holds apply, and a file is only scheduled once a
			// deletion has been requested.
			autoDeletionSql.append("case\n")
					.append("    when incident_count > 0 or coalesce(nvr_downloaded_count,0) < (select count(*) from video_edge_nvr) then null\n")

					// auto-delete should not cause videos to be deleted if they are not flagged for deletion
					.append("    when vid.deletion_request_time_stamp is null then null\n").append("    else\n")
					.append(buildAutoDeleteQueryManualAndIncidentPart(params, deletionPolicy)).append(" end");
		}

		//Use least in combination with any other option
		return scheduledDeletion.append(addForceDeleteIfApplicable(deletionPolicy, params, autoDeletionSql)).append(" as scheduled_deletion_time ").toString();
	}

	/**
	 * Returns an extra WHEN clause for bookmarked files, or an empty string when the bookmark mode
	 * needs none.
	 */
	private String getBookmarkProtectionSqlAndAddParams(final DeletionPolicy deletionPolicy, final ParamBuilder params) {
		return switch (BookmarkPolicyMode.forConfig(deletionPolicy)) {
			case noAutoDeletion -> "when bookmark_config is not null then " + buildAutoDeleteQueryManualAndIncidentPart(params, deletionPolicy);
			case keepForPeriod -> {
				// The larger of the two record protections applies, e.g. 30 days for bookmarks and
				// 7 days in general gives 30 days.
				long recordProtection = deletionPolicy.getKeepBookmarkedForSecsAfterRecord() > deletionPolicy.getKeepForSecsAfterRecord()
						? deletionPolicy.getKeepBookmarkedForSecsAfterRecord()
						: deletionPolicy.getKeepForSecsAfterRecord();
				yield "when bookmark_config is not null then " +
						(hasIndividualConstraintsConfigured(deletionPolicy) ?
							deriveReturnedScheduledDeletionTimeWithIndividualConstraints(recordProtection, params, deletionPolicy) :
							deriveReturnedScheduledDeletionTime(recordProtection, params, deletionPolicy));
			}
			default -> "";
		};
	}

	/**
	 * Chooses the per-constraint expression when any individual protection is on, otherwise the
	 * global one based on keep-after-record.
	 */
	private String getSqlForDerivedDeletionTimeByPolicy(final DeletionPolicy deletionPolicy, final ParamBuilder params) {
		if (hasIndividualConstraintsConfigured(deletionPolicy)) {
			return deriveReturnedScheduledDeletionTimeWithIndividualConstraints(params, deletionPolicy);
		} else {
			return deriveReturnedScheduledDeletionTime(deletionPolicy.getKeepForSecsAfterRecord(), params, deletionPolicy);
		}
	}

	/**
	 * With force delete, the result goes through D.least together with the start time plus the
	 * force-delete seconds; without it, the auto-deletion expression is used as it is.
	 */
	private String addForceDeleteIfApplicable(final DeletionPolicy deletionPolicy, ParamBuilder params, StringBuilder autoDeletionSql) {
		if (deletionPolicy.getForceDeleteFootage()) {
			return D.least(autoDeletionSql.toString(), D.addSeconds("vid.start_time_stamp", params.addParam(deletionPolicy.getForceDeleteSecsAfterRecord())));
		}
		return autoDeletionSql.toString();
	}

	/**
	 * Appends the left joins that the deletion expressions read; every join is left outer, so
	 * files with no incidents, removals, NVR downloads or exports stay in the result with null
	 * columns.
	 */
	public void buildDeletionQueryOuterJoins(QueryBuilder qb, DeletionPolicy deletionPolicy) {
		StringBuilder sql = qb.query;
		// incident count
		sql.append("left outer join ( ").append("select ivcf.video_file_id as v_id, ")
				.append("sum(case when i.deletion_time_stamp is null then 1 else 0 end) as incident_count, ")
				.append("max(i.deletion_time_stamp) as last_incident_deletion_date ").append("from incident_video_clip ivc ")
				.append("inner join incident i on i.id = ivc.incident_id ").append("inner join incident_video_clip_file ivcf on ivc.id = ivcf.incident_video_clip_id ")
				.append("group by ivcf.video_file_id ").append(") as ns on ns.v_id = vid.id ");

		// Recording-level incidents are grouped per (device, recording start, identifier) and
		// joined to every file of that recording, so an incident on one file protects its
		// siblings.
		if (deletionPolicy.getKeepRecordingFootage()) {
			sql.append("left outer join ( ")
					.append("select ")
					.append("sum(case when i.deletion_time_stamp is null then 1 else 0 end) as recording_incident_count, ")
					.append("max(i.deletion_time_stamp) as last_recording_incident_deletion_date, ")
					.append("ivc.device_id as v_device_id, ")
					.append("ivc.recording_start_time_stamp as v_recording_start_time_stamp, ")
					.append("ivc.recording_identifier as v_recording_identifier ")
					.append("from incident_video_clip ivc ")
					.append("inner join incident i on i.id = ivc.incident_id ")
					.append("group by ivc.device_id, ivc.recording_start_time_stamp, ivc.recording_identifier")
					.append(") as rc on rc.v_device_id = vid.device_id and rc.v_recording_identifier = vid.recording_identifier and "
							+ D.notDistinct("rc.v_recording_start_time_stamp", "vid.recording_start_time_stamp")
							+ " ");
		}

		// last removal from an incident
		sql.append("left outer join ( ").append("select ivfl.video_file_id as v_id, ")
				.append("max(ivfl.removed_from_incident_time) as last_incident_removal_date ").append("from incident_video_file_removal ivfl ")
				.append("group by ivfl.video_file_id ").append(") as vfr on vfr.v_id = vid.id ");
		
		if (deletionPolicy.getKeepRecordingFootage()) {
			sql.append("left outer join ( ")
					.append("select ")
					.append("max(ivfl.removed_from_incident_time) as last_recording_incident_removal_date, ")
					.append("ivfl.recording_device_id as v_device_id, ")
					.append("ivfl.recording_start_time_stamp as v_recording_start_time_stamp, ")
					.append("ivfl.recording_identifier as v_recording_identifier ")
					.append("from incident_video_file_removal ivfl ")
					.append("group by ivfl.recording_device_id, ivfl.recording_start_time_stamp, ivfl.recording_identifier")
					.append(") as rvfr on rvfr.v_device_id = vid.device_id and rvfr.v_recording_identifier = vid.recording_identifier and "
							+ D.notDistinct("rvfr.v_recording_start_time_stamp", "vid.recording_start_time_stamp")
							+ " ");
		}
		
		// nvrs
		sql.append("left outer join ( ").append("select nvrf.video_file_id as id, count(*) as nvr_downloaded_count ")
				.append("from video_edge_nvr_file nvrf ").append("where nvrf.downloaded " + D.isTrue() + " ").append("group by nvrf.video_file_id ")
				.append(") nvrf_count on nvrf_count.id = vid.id ");

		// Only with auto-delete and keep-non-exported are the export joins added, matching the
		// flags under which their columns are read.
		if (deletionPolicy.getAutoDeleteFootage() && deletionPolicy.getKeepNonExportedFootage()) {
			sql.append("left outer join ( ").append("select ej.video_file_id as v_id, count(*) as auto_export_count ").append("from export_job ej ")
					.append("left join export_recording er on ej.export_recording_id = er.id ")
					.append("where ( ej.state not in (").append(ExportJobState.SUCCEEDED.ordinal()).append(", ").append(ExportJobState.DELETED.ordinal()).append(", ")
					.append(ExportJobState.CANCELLED.ordinal()).append(") or er.state not in (").append(ExportRecordingState.EXPORT_COMPLETED.ordinal())
					.append(", ").append(ExportRecordingState.EXPORT_CANCELLED.ordinal()).append(" ) ) ").append("and ej.automatic " + D.isTrue() + " ")
					.append("and ej.video_file_id is not null ").append("group by ej.video_file_id ").append(") as ejc on ejc.v_id = vid.id ");

			sql.append("left outer join ( ").append("select ervf.video_file_id as v_id, count(*) as export_recording_count ")
					.append("from export_recording_video_file ervf ").append("left join export_recording er on ervf.export_recording_id = er.id ")
					.append("where ( ervf.state not in (").append(ExportRecordingFileState.EXPORTED.ordinal()).append(", ")
					.append(ExportRecordingFileState.EXPORT_CANCELLED.ordinal()).append(" )  ").append("or er.state not in (")
					.append(ExportRecordingState.EXPORT_COMPLETED.ordinal()).append(", ").append(ExportRecordingState.EXPORT_CANCELLED.ordinal())
					.append(" ) ) ").append("group by ervf.video_file_id ").append(") as erc on erc.v_id = vid.id ");
		}
	}

	/**
	 * Turns a category restriction into a time: start time plus its seconds for sinceRecorded,
	 * download time plus its seconds for sinceOffload; any other type throws.
	 */
	private String getProtectionTimeValue(MediaCategoryRestriction restriction) {
		String s;
		switch (restriction.getRestrictionType()) {
			case sinceRecorded -> s = D.addLongSeconds("vid.start_time_stamp", restriction.getRetainForSecsSinceRecorded().toSeconds());
			case sinceOffload -> s = D.addLongSeconds("vid.download_time_stamp", restriction.getRetainForSecsSinceOffload().toSeconds());
			default -> throw new MatchException(null, null);
		}
		return s;
	}

	/**
	 * Builds the hold for manual deletion and incidents: deletion request time plus its keep time,
	 * combined through D.greatest with the latest incident deletion or removal time plus its keep
	 * time.
	 */
	private String buildAutoDeleteQueryManualAndIncidentPart(ParamBuilder params, DeletionPolicy deletionPolicy) {
		// When recording footage is kept, the recording-level incident dates are included
		// alongside the file-level ones.
		String timeStampName = deletionPolicy.getKeepRecordingFootage() ?
			D.greatest("last_incident_deletion_date", "last_incident_removal_date",
				"last_recording_incident_deletion_date", "last_recording_incident_removal_date") :
			D.greatest("last_incident_deletion_date", "last_incident_removal_date");
		return D.greatest(D.addSeconds("vid.deletion_request_time_stamp", params.addParam(deletionPolicy.getKeepForSecsAfterDeleteRequested())),
				D.addSeconds(timeStampName, params.addParam(deletionPolicy.getKeepForSecsAfterRemovedFromIncident())));
	}

	/**
	 * Combines through D.greatest the start time plus recordProtection and the download time plus
	 * keep-after-download, and the category time when category protection is on.
	 */
	private String greaterOfStartAndDownload(long recordProtection, ParamBuilder params, DeletionPolicy deletionPolicy) {
		if (deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
			return D.greatest("category_calc.category_deletion_time",
					D.addSeconds("vid.start_time_stamp", params.addParam(recordProtection)),
					D.addSeconds("vid.download_time_stamp", params.addParam(deletionPolicy.getKeepForSecsAfterDownload())));
		} else {
			return D.greatest(D.addSeconds("vid.start_time_stamp", params.addParam(recordProtection)),
					D.addSeconds("vid.download_time_stamp", params.addParam(deletionPolicy.getKeepForSecsAfterDownload())));
		}
	}

	// generate a sql expression that derives a completion time when everything is protected globally, using keepFor values but not the boolean
	// flags.
	private String deriveReturnedScheduledDeletionTime(long keepAfterValue, ParamBuilder params, DeletionPolicy deletionPolicy) {

		// first get the latest of the downloaded and recorded protections
		String retentionTimestampByOffloadOrRecordingTimeBasis = greaterOfStartAndDownload(keepAfterValue, params, deletionPolicy);

		// then work out the delete protection from the delete request time
		String retentionTimestampByDeletionRequestBasis = D.addSeconds("vid.deletion_request_time_stamp",
			params.addParam(deletionPolicy.getKeepForSecsAfterDeleteRequested()));

		// work out incident protections, add keepForSecsAfterRemovedFromIncident to delete or removal time.
		String retentionTimestampByIncidentOrRecordingBasis = D.addSeconds(
				deletionPolicy.getKeepRecordingFootage() ?
					D.greatest("last_incident_deletion_date", "last_incident_removal_date",
					"last_recording_incident_deletion_date", "last_recording_incident_removal_date") :
					D.greatest("last_incident_deletion_date", "last_incident_removal_date")
				, params.addParam(deletionPolicy.getKeepForSecsAfterRemovedFromIncident())
		);

		// latest of: the earlier of the recording/offload and delete request times, and the incident removal time
		return D.greatest(D.least(retentionTimestampByOffloadOrRecordingTimeBasis, retentionTimestampByDeletionRequestBasis),
				retentionTimestampByIncidentOrRecordingBasis);
	}

	// true if any individually configured protection is enabled
	private boolean hasIndividualConstraintsConfigured(DeletionPolicy deletionPolicy) {
		// Category protection counts as an individual constraint, so a category policy always
		// takes the per-constraint path.
		return deletionPolicy.getAutoDeleteRecordingDate() ||
				deletionPolicy.getAutoDeleteOffloadDate() ||
				deletionPolicy.getAutoDeleteFootageRemovedFromIncident() ||
				deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() ||
				deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion();
	}

	private String deriveReturnedScheduledDeletionTimeWithIndividualConstraints(ParamBuilder params, DeletionPolicy deletionPolicy) {
		return deriveReturnedScheduledDeletionTimeWithIndividualConstraints(deletionPolicy.getKeepForSecsAfterRecord(), params, deletionPolicy);
	}

	/**
	 * Combines only the protections the policy enables; if neither the request/record/offload part
	 * nor the incident part yields SQL and category protection is off, it throws rather than emit
	 * an empty expression.
	 */
	private String deriveReturnedScheduledDeletionTimeWithIndividualConstraints(long recordProtection, ParamBuilder params,
																				DeletionPolicy deletionPolicy) {
		// Step 1: latest of the enabled recorded, offloaded and category protections
			String retentionTimestampByOffloadOrRecordingTimeBasis = formRetentionTimestampForRecordingOrOffloadProtections(recordProtection, params, deletionPolicy);

			// Step 2: use the delete request protection instead when a deletion has been requested
			String retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis = updateTimestampPartToConsiderDeleteRequestTime(params,
					deletionPolicy, retentionTimestampByOffloadOrRecordingTimeBasis);

			// Step 3: work out incident protections, add keepForSecsAfterRemovedFromIncident to delete or removal time.
			String retentionTimestampByIncidentOrRecordingBasis = retentionTimestampByIncidentOrRecordingBasis(params, deletionPolicy);

			// error handling
		if (retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis.isBlank() && retentionTimestampByIncidentOrRecordingBasis.isBlank()
				&& !deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
				// Reached only when no individual protection produced SQL, e.g. only
				// protect-after-incident is enabled but auto-delete-removed-from-incident is not.
				throw new IllegalStateException("Unable to form SQL queries for calculating scheduled deletion time, "
								+ "both subqueries are blank and not using category based protection; this is likely a coding error");
			}

			// Step 4: latest of the results of steps 2 and 3
		return formAndReturnFinalSqlForTimestamp(retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis, retentionTimestampByIncidentOrRecordingBasis);
	}

	/**
	 * Gathers the enabled record, offload and category terms: none gives "", one is returned as
	 * is, and two or more go through D.greatest.
	 */
	private String formRetentionTimestampForRecordingOrOffloadProtections(long recordProtection, ParamBuilder params, DeletionPolicy deletionPolicy) {
		LinkedList<String> listOfArgs = new LinkedList<>();

		if (deletionPolicy.getAutoDeleteRecordingDate()) {
			listOfArgs.add(D.addSeconds("vid.start_time_stamp", params.addParam(recordProtection)));
		}
		if (deletionPolicy.getAutoDeleteOffloadDate()) {
			listOfArgs.add(D.addSeconds("vid.download_time_stamp", params.addParam(deletionPolicy.getKeepForSecsAfterDownload())));
		}

		if (deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
			listOfArgs.add("category_calc.category_deletion_time");
		}

		// E.g. with recording and offload enabled, the result combines start + recordProtection
		// and download + keep-after-download in D.greatest.
		return (listOfArgs.size() > 1) ? D.greatest(listOfArgs.toArray(String[]::new))
				: listOfArgs.stream().findFirst().orElse("");
	}

	/**
	 * When deletion-request protection is on, a file with a request uses request time plus its
	 * keep time, otherwise the record/offload basis; with no basis the request term is used alone.
	 */
	private String updateTimestampPartToConsiderDeleteRequestTime(ParamBuilder params, DeletionPolicy deletionPolicy,
																  String retentionTimestampByOffloadOrRecordingTimeBasis) {
		if (deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() && !retentionTimestampByOffloadOrRecordingTimeBasis.isBlank()) {
			return "( case when vid.deletion_request_time_stamp is not null then "
					+ D.addSeconds("vid.deletion_request_time_stamp", params.addParam(deletionPolicy.getKeepForSecsAfterDeleteRequested()))
					+ " else " + retentionTimestampByOffloadOrRecordingTimeBasis + " end ) ";
		} else if (deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() && retentionTimestampByOffloadOrRecordingTimeBasis.isBlank()) {
			return D.addSeconds("vid.deletion_request_time_stamp", params.addParam(deletionPolicy.getKeepForSecsAfterDeleteRequested()));
		}
		 else return retentionTimestampByOffloadOrRecordingTimeBasis.isBlank() ? "" :
				 retentionTimestampByOffloadOrRecordingTimeBasis;
	}

	/**
	 * Returns the incident hold (latest incident date plus keep-after-removed) only when the
	 * policy enables it, otherwise "".
	 */
	private String retentionTimestampByIncidentOrRecordingBasis(ParamBuilder params, DeletionPolicy deletionPolicy) {
		if (deletionPolicy.getAutoDeleteFootageRemovedFromIncident()) {
			return D.addSeconds(deletionPolicy.getKeepRecordingFootage() ?
					D.greatest("last_incident_deletion_date", "last_incident_removal_date",
							"last_recording_incident_deletion_date", "last_recording_incident_removal_date") :
					D.greatest("last_incident_deletion_date", "last_incident_removal_date")
					, params.addParam(deletionPolicy.getKeepForSecsAfterRemovedFromIncident()));
		} else {
			return "";
		}
	}

	/**
	 * Two non-blank parts go through D.greatest and one is wrapped in parentheses; with the check
	 * in the caller, at least one part is non-blank whenever this is reached.
	 */
	private String formAndReturnFinalSqlForTimestamp(String retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis,
													 String retentionTimestampByIncidentOrRecordingBasis) {
		ArrayList<String> arguments = new ArrayList<>();

		if (!retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis.isBlank()) {
			arguments.add(retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis);
		}

		if (!retentionTimestampByIncidentOrRecordingBasis.isBlank()) {
			arguments.add(retentionTimestampByIncidentOrRecordingBasis);
		}


		return (arguments.size() > 1) ? D.greatest(arguments.toArray(String[]::new))
				: "(" + arguments.stream().findFirst().orElse("") + ")";
	}
	
	/**
	 * Counts content-okay files per server-local recording date from the start of startDate to the
	 * start of the day after endDate; days with no files are absent from the map.
	 */
	public Map<LocalDate, Integer> countVideoFilesByDate(Date startDate, Date endDate) {
		Date startTime = DateUtil.startOfDay(startDate);
		// Using the start of the next day with "<" makes the whole of endDate count, e.g. an end
		// on the 5th covers up to midnight before the 6th.
		Date endTime = DateUtil.startOfNextDay(endDate);
		String adjustedDateCast = D.adjustedDateCast("start_time_stamp", DateUtil.toServerLocalDate(startTime), DateUtil.toServerLocalDate(endTime));
		
		String sql = "select rec_date, count(0) c from ( select " + adjustedDateCast + " rec_date from video_file where" +
			" start_time_stamp >= :startTime and start_time_stamp < :endTime and content_okay" + D.isTrue() +
			" ) x group by rec_date order by rec_date";
		
		SQLQuery<VideoFileCountRow> query = createSQLQuery(sql, VideoFileCountRow.class);
		query.setParameter("startTime", startTime, StandardBasicTypes.TIMESTAMP);
		query.setParameter("endTime", endTime, StandardBasicTypes.TIMESTAMP);
		query.addScalar("rec_date", StandardBasicTypes.LOCAL_DATE);
		query.addScalar("c", StandardBasicTypes.INTEGER);
		
		List<VideoFileCountRow> list = query.list();
		Map<LocalDate, Integer> results = new HashMap<>();
		list.forEach(entry -> results.put(entry.date, entry.count.intValue()));
		
		return results;
	}
	
	static class VideoFileCountRow {
		
		public LocalDate date;
		public Number count;
		
		public VideoFileCountRow(LocalDate date, Number count) {
			this.date = date;
			this.count = count;
		}
	}

	/**
	 * Clears content_okay on every video file that has it set.
	 */
	public void unitTest_clearContentOkayFlagOnAllVideos() {
		createSQLQuery("update video_file set content_okay = " + D._false() + " where content_okay " + D.isTrue())
				.executeUpdate();
	}

	/**
	 * Lists content-okay files newer than the NVR's last processed version that are not deleted or
	 * pending deletion and that the NVR does not already have a file record for, oldest start
	 * first, at most maxResults.
	 */
	public List<VideoFile> getRecentVideoFilesForNvr(VideoEdgeNvr nvr, int maxResults) {
		JpaCriteriaQuery<VideoFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

			predicates.add(builder.equal(root.get(VideoFile_.contentOkay), true));

			predicates.add(builder.greaterThan(root.get(VideoFile_.version), nvr.getLastProcessedVideoVersion()));

			predicates.add(builder.isNull(root.get(VideoFile_.deletionRequestTimeStamp)));
			predicates.add(builder.isNull(root.get(VideoFile_.deletionTimeStamp)));


			// The subquery lists the files already recorded for this NVR, and the NOT IN keeps
			// only files it does not have yet.
			Subquery<VideoFile> existingVideos = criteriaQuery.subquery(VideoFile.class);
			Root<VideoEdgeNvrFile> nvrFile = existingVideos.from(VideoEdgeNvrFile.class);

			existingVideos.select(nvrFile.get(VideoEdgeNvrFile_.videoFile));
			existingVideos.where(builder.equal(nvrFile.get(VideoEdgeNvrFile_.videoEdgeNvr), nvr));

			predicates.add(builder.in(root).value(existingVideos).not());

			criteriaQuery.orderBy(builder.asc(root.get(VideoFile_.startTimeStamp)));
		});

		return findByCriteria(query, maxResults);
	}

	/**
	 * Streams every file whose scheduled deletion time differs between the old and new policies,
	 * with deletion info computed under each, to the processor.
	 */
	public void calculateDeletionPolicyChange(final DeletionPolicy oldDeletionPolicy, final DeletionPolicy newDeletionPolicy,
			QueryResultProcessor<DeletionPolicyChangeInfo> processor) {
		// One ParamBuilder is shared by both deletion subqueries, so all their placeholders are
		// applied together once the SQL is complete.
		ParamBuilder params = new ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);
		QueryBuilder qb = buildQueryForDeletionPolicy(null, oldDeletionPolicy, null, params);
		buildDeletionQueryOuterJoins(qb, oldDeletionPolicy);

		StringBuilder sql = new StringBuilder();
		// Each file appears once per policy subquery; the two are joined on id and their columns
		// get suffix 1 (old) and 2 (new).
		sql.append("select {vid.*}, {d.*}, ic1, id1, ir1, nc1, ec1, ric1, rid1, rir1, sd1, ic2, id2, ir2, nc2, ec2, ric2, rid2, rir2, sd2 from (");
		sql.append(" select ");
		sql.append("id, live_incident_count as ic1, last_incident_deletion_date as id1, last_incident_removal_date as ir1, unacknowledged_in_nvr_count as nc1, auto_export_count as ec1, " +
				"live_recording_incident_count as ric1, last_recording_incident_deletion_date as rid1, last_recording_incident_removal_date as rir1, scheduled_deletion_time as sd1 from (");
		sql.append(qb.buildSql());
		sql.append(") vid ");
		sql.append(" ) vid1 ").append("join ( ");
		// qb is rebuilt for the new policy; the old policy's SQL has already been copied into sql,
		// so reusing the variable is harmless.
		qb = buildQueryForDeletionPolicy(null, newDeletionPolicy, null, params);
		buildDeletionQueryOuterJoins(qb, newDeletionPolicy);
		sql.append("select ");
		sql.append("id, live_incident_count as ic2, last_incident_deletion_date as id2, last_incident_removal_date as ir2, unacknowledged_in_nvr_count as nc2, auto_export_count as ec2, live_recording_incident_count as ric2, last_recording_incident_deletion_date as rid2, last_recording_incident_removal_date as rir2, scheduled_deletion_time as sd2 from (");
		sql.append(qb.buildSql());
		sql.append(") vid ");
		sql.append(" ) vid2 ").append(" on  vid1.id = vid2.id ");
		// only get the rows whose scheduled deletion time changed
		sql.append(" join video_file vid on vid.id = vid1.id and " + D.distinct("sd1", "sd2") + " ");
		sql.append("join device d ").append("on d.id = vid.device_id ");
		SQLQuery<PolicyChangeRow> query = createSQLQuery(sql.toString(), PolicyChangeRow.class);

		params.applyParams(query);
		query.setFetchSize(1000);
		query.addEntity("vid", VideoFile.class);
		query.addEntity("d", Device.class);
		query.addScalar("ic1", StandardBasicTypes.INTEGER);
		query.addScalar("id1", StandardBasicTypes.TIMESTAMP);
		query.addScalar("ir1", StandardBasicTypes.TIMESTAMP);
		query.addScalar("nc1", StandardBasicTypes.INTEGER);
		query.addScalar("ec1", StandardBasicTypes.INTEGER);
		query.addScalar("ric1", StandardBasicTypes.INTEGER);
		query.addScalar("rid1", StandardBasicTypes.TIMESTAMP);
		query.addScalar("rir1", StandardBasicTypes.TIMESTAMP);
		query.addScalar("ic2", StandardBasicTypes.INTEGER);
		query.addScalar("id2", StandardBasicTypes.TIMESTAMP);
		query.addScalar("ir2", StandardBasicTypes.TIMESTAMP);
		query.addScalar("nc2", StandardBasicTypes.INTEGER);
		query.addScalar("ec2", StandardBasicTypes.INTEGER);
		query.addScalar("ric2", StandardBasicTypes.INTEGER);
		query.addScalar("rid2", StandardBasicTypes.TIMESTAMP);
		query.addScalar("rir2", StandardBasicTypes.TIMESTAMP);
		// Try-with-resources closes the forward-only cursor even if the processor throws.
		try (ScrollableResults<PolicyChangeRow> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
			int entityCount = 0;
			while (results.next()) {
				PolicyChangeRow result = results.get();
				DeviceFileDeletionInfo oldDeletionInfo = DeviceFileDeletionInfoLogic.create(result.vf, oldDeletionPolicy, result.liveIncidentCount1,
						result.lastIncidentDeletionDate1, result.lastIncidentRemovalDate1, result.unacknowledgedInNvrCount1,
						result.autoExportCount1, result.liveRecordingIncidentCount1,
						result.lastRecordingIncidentDeletionDate1, result.lastRecordingIncidentRemovalDate1);
				DeviceFileDeletionInfo newDeletionInfo = DeviceFileDeletionInfoLogic.create(result.vf, newDeletionPolicy, result.liveIncidentCount2,
						result.lastIncidentDeletionDate2, result.lastIncidentRemovalDate2, result.unacknowledgedInNvrCount2,
						result.autoExportCount2, result.liveRecordingIncidentCount2,
						result.lastRecordingIncidentDeletionDate2, result.lastRecordingIncidentRemovalDate2);
				processor.process(new DeletionPolicyChangeInfo(result.vf, result.device, oldDeletionInfo, newDeletionInfo));

				entityCount++;
				// Every 1000 rows the session is flushed and cleared to bound memory, so entities
				// from earlier rows are detached afterwards and later changes to them are not
				// tracked.
				if (entityCount % 1000 == 0) {
					getSession(false).flush();
					getSession(false).clear();
				}
			}
		}
	}

	/**
	 * Row shape for the policy comparison: the file, its device and the deletion inputs under the
	 * old (1) and new (2) policy.
	 */
	static class PolicyChangeRow {

		public VideoFile vf;
		public Device device;
		public int liveIncidentCount1;
		public Date lastIncidentDeletionDate1;
		public Date lastIncidentRemovalDate1;
		public int unacknowledgedInNvrCount1;
		public int autoExportCount1;
		public int liveRecordingIncidentCount1;
		public Date lastRecordingIncidentDeletionDate1;
		public Date lastRecordingIncidentRemovalDate1;

		public int liveIncidentCount2;
		public Date lastIncidentDeletionDate2;
		public Date lastIncidentRemovalDate2;
		public int unacknowledgedInNvrCount2;
		public int autoExportCount2;
		public int liveRecordingIncidentCount2;
		public Date lastRecordingIncidentDeletionDate2;
		public Date lastRecordingIncidentRemovalDate2;

		public PolicyChangeRow(VideoFile vf, Device device, Number liveIncidentCount1, Date lastIncidentDeletionDate1, Date lastIncidentRemovalDate1,
				Number unacknowledgedInNvrCount1, Number autoExportCount1,
				Number liveRecordingIncidentCount1, Date lastRecordingIncidentDeletionDate1,
				Date lastRecordingIncidentRemovalDate1, Number liveIncidentCount2, Date lastIncidentDeletionDate2, Date lastIncidentRemovalDate2,
				Number unacknowledgedInNvrCount2, Number autoExportCount2,
				Number liveRecordingIncidentCount2, Date lastRecordingIncidentDeletionDate2,
				Date lastRecordingIncidentRemovalDate2) {
			this.vf = vf;
			this.device = device;
			// Null counts from the left joins are read as 0 so the int fields are always set; null
			// dates stay null.
			this.liveIncidentCount1 = (liveIncidentCount1 == null) ? 0 : liveIncidentCount1.intValue();
			this.lastIncidentDeletionDate1 = lastIncidentDeletionDate1;
			this.lastIncidentRemovalDate1 = lastIncidentRemovalDate1;
			this.unacknowledgedInNvrCount1 = (unacknowledgedInNvrCount1 == null) ? 0 : unacknowledgedInNvrCount1.intValue();
			this.autoExportCount1 = (autoExportCount1 == null) ? 0 : autoExportCount1.intValue();
			this.liveRecordingIncidentCount1 = (liveRecordingIncidentCount1 == null) ? 0 : liveRecordingIncidentCount1.intValue();
			this.lastRecordingIncidentDeletionDate1 = lastRecordingIncidentDeletionDate1;
			this.lastRecordingIncidentRemovalDate1 = lastRecordingIncidentRemovalDate1;
			this.liveIncidentCount2 = (liveIncidentCount2 == null) ? 0 : liveIncidentCount2.intValue();
			this.lastIncidentDeletionDate2 = lastIncidentDeletionDate2;
			this.lastIncidentRemovalDate2 = lastIncidentRemovalDate2;
			this.unacknowledgedInNvrCount2 = (unacknowledgedInNvrCount2 == null) ? 0 : unacknowledgedInNvrCount2.intValue();
			this.autoExportCount2 = (autoExportCount2 == null) ? 0 : autoExportCount2.intValue();
			this.liveRecordingIncidentCount2 = (liveRecordingIncidentCount2 == null) ? 0 : liveRecordingIncidentCount2.intValue();
			this.lastRecordingIncidentDeletionDate2 = lastRecordingIncidentDeletionDate2;
			this.lastRecordingIncidentRemovalDate2 = lastRecordingIncidentRemovalDate2;
		}
	}

	/**
	 * Counts files that belong to at least one incident created within [startDate, endDate],
	 * optionally only incidents whose custom field text matches customFieldValue.
	 */
	public long managementHighLevelSummaryReportCountVideosInIncident(Date startDate, Date endDate, CustomField customField, String customFieldValue) {
		StringBuilder sql = new StringBuilder(
			"SELECT COUNT(*) FROM video_file vf WHERE EXISTS ( "
			+ "SELECT * FROM incident_video_clip_file ivcf "
			+ "INNER JOIN incident_video_clip ivc ON ivcf.incident_video_clip_id = ivc.id "
			+ "INNER JOIN incident i ON ivc.incident_id = i.id "
			+ "WHERE vf.id = ivcf.video_file_id "
			+ "AND i.creation_time_stamp BETWEEN :startDate AND :endDate "
		);
		// The custom-field condition and its parameters are added only when a value is given;
		// customField must then be non-null since its id is read.
		if (customFieldValue != null) {
			sql.append("AND EXISTS ( SELECT * FROM incident_property ip WHERE i.id = ip.incident_id AND ip.custom_field_id = :customFieldId AND "
				+ D.ilike("ip.text", ":customFieldValue") + ")"
			);
		}
		sql.append(")");

		SQLQuery<Long> query = createSQLQuery(sql.toString(), Long.class)
			.setParameter("startDate", startDate, StandardBasicTypes.TIMESTAMP)
			.setParameter("endDate", endDate, StandardBasicTypes.TIMESTAMP);
		if (customFieldValue != null) {
			query.setParameter("customFieldId", customField.getId(), StandardBasicTypes.LONG);
			query.setParameter("customFieldValue", customFieldValue, StandardBasicTypes.STRING);
		}

		return query.uniqueResult();
	}

	/**
	 * The query counts videos that matches the following:
	 * At least one associated incident must satisfy all of the following at the same time:
	 * - created later than X days after the download time of the video
	 * - created before Y days after the download time of the video
	 *
	 * @param startDays number of days X. Or null if not relevant.
	 * @param endDays number of days Y. Or null if not relevant.
	 *
	 * @return number of videos matching the criteria above.
	 */
	public long managementHighLevelSummaryReportCountVideosAddedToIncidentAfterTimes(Integer startDays, Integer endDays) {
		// E.g. startDays 1 and endDays 7 count files added to an incident created more than 1 day
		// and less than 7 days after the file's download; with both null any incident link counts.
		StringBuilder sql = new StringBuilder()
			.append("SELECT COUNT(*) FROM video_file vf")
				.append(" WHERE EXISTS (")
					.append(" SELECT i.* FROM incident_video_clip_file ivcf")
					.append(" INNER JOIN incident_video_clip ivc ON ivcf.incident_video_clip_id = ivc.id")
					.append(" INNER JOIN incident i ON ivc.incident_id = i.id")
					.append(" WHERE vf.id = ivcf.video_file_id")
		;

		// Both bounds are strict comparisons, so an incident created exactly at download +
		// startDays days does not match.
		if (startDays != null)
			sql.append(" AND i.creation_time_stamp > ").append(D.dateAdd("vf.download_time_stamp", DateUtil.DatePart.DAY, String.valueOf(startDays))).append(" ");

		if (endDays != null)
			sql.append(" AND i.creation_time_stamp < ").append(D.dateAdd("vf.download_time_stamp", DateUtil.DatePart.DAY, String.valueOf(endDays))).append(" ");

		sql.append(")");

		return createSQLQuery(sql.toString(), Long.class).uniqueResult();
	}
}
