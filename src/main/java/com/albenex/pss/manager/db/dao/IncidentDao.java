/*
 * Reads and writes Incident entities through the generic DAO base. Single-entity lookups use
 * criteria queries, and summary listings, cleanup and reinstating use native SQL. Listing works in
 * two stages: doFind builds one summary query from the filter, then find indexes the summaries by
 * id and can run batched follow-up queries that attach custom field values and clip
 * operator/start-time rows to those same objects. Lookups can force-load lazy associations through
 * initializeIncident. Writes stamp times and assert boolean properties, while the imported
 * variants skip both.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentAttachment;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IncidentVideoClip_;
import com.albenex.pss.manager.model.Incident_;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import jakarta.persistence.criteria.JoinType;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

/** Incident Type DAO.
 */
public class IncidentDao extends DAO<Incident> {

  /**
   * Shared logger; mergeIncidentClipDetails logs each batch range through it.
   */
  public static final Log LOG = Log.makeLog();

  /**
   * Sort orders a caller can request from find; the value travels in the query string params
   * record and is used when the SQL is built.
   */
  public enum IncidentOrder { MOST_RECENTLY_CREATED, MOST_RECENTLY_UPDATED }

  public static final IncidentOrder DEFAULT_ORDER = IncidentOrder.MOST_RECENTLY_CREATED;

  public IncidentDao() {
    super(Incident.class);
  }

  public IncidentDao(DataSourceIdentity dataSourceIdentity) {
    super(Incident.class, dataSourceIdentity);
  }

  /**
   * Returns the incident whose clips collection contains a clip with this clip's id, found by
   * joining the clips and matching on id.
   */
  public Incident get(IncidentVideoClip clip) {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(builder.equal(root.join(Incident_.clips).get(IncidentVideoClip_.id),clip.getId()));
    });
    return findUniqueByCriteria(query);
  }

  public Incident get(long id) {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(builder.equal(root.get(Incident_.id),id));
    });
    return findUniqueByCriteria(query);
  }

  /**
   * Returns null when no incident has this id; otherwise force-loads the incident and each direct
   * child, but not grandchildren, since initializeIncident is applied only one level down.
   */
  public Incident getWithJoins(long id) {
    Incident incident = get(id);
    if(incident == null)
      return null;
    initializeIncident(incident);
    for(Incident childIncident: incident.getChildIncidents())
      initializeIncident(childIncident);
    return incident;
  }
  
  /**
   * Initializes each lazy association the incident carries: every clip's device, each clip video
   * file's device and operator, the properties via loadProperties, the shares, the owner and every
   * attachment's file.
   */
  private void initializeIncident(Incident incident) {
    for(IncidentVideoClip clip : incident.getClips()) {
      Hibernate.initialize(clip.getDevice());
      for(VideoFile vf: clip.getVideoFiles()) {
        Hibernate.initialize(vf.getDevice());
        Hibernate.initialize(vf.getOperator());
      }
    }
    // Wrapped in a singleton list because loadProperties takes a list; this also runs the
    // stored-bool assertion on the incident's properties.
    loadProperties(Collections.singletonList(incident));
    Hibernate.initialize(incident.getShares());
    Hibernate.initialize(incident.getOwner());
    for(IncidentAttachment ia: incident.getAttachments()) {
      Hibernate.initialize(ia.getAttachedFile());
    }
  }

  /**
   * Matches only a soft-deleted incident, one whose deletion_time_stamp is set, so a live incident
   * with this id yields an empty list. Clip rows are left-joined and mapped onto i.clips through
   * addJoin, so an incident without clips is still returned.
   */
  public List<Incident> getIncidentsForReinstating(Long incidentId) {
    return createSQLQuery("select {i.*}, {ivc.*} from incident i"
            + " left outer join incident_video_clip ivc on i.id = ivc.incident_id"
            + " where i.deletion_time_stamp is not null"
            + " and i.id = :incidentId",Incident.class,"i")
            .addJoin("ivc","i.clips")
            .setParameter("incidentId",incidentId,StandardBasicTypes.LONG)
            .list();
  }

  /**
   * Passes every incident whose version is strictly greater than startVersionNumber to the
   * processor in ascending id order; a start of 10 passes versions 11 and up. Clips and
   * basestation are fetch-joined, and the whole result list is loaded before the first process
   * call.
   */
  public void processAll(final long startVersionNumber, final QueryResultProcessor<Incident> processor) {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      root.fetch(Incident_.clips,JoinType.LEFT);
      root.fetch(Incident_.basestation,JoinType.LEFT);
      predicates.add(builder.gt(root.get(Incident_.version),startVersionNumber));
      criteria.orderBy(builder.asc(root.get(Incident_.id)));
    });
    for(Incident incident: findByCriteria(query)) {
      processor.process(incident);
    }
  }

  /**
   * Initializes each incident's property map, asserts its bool entries, then loads each custom
   * field's conditions and validator; a failing assertion stops before the field initialization.
   */
  private void loadProperties(List<Incident> incidents) {
    for(Incident incident: incidents) {
      Hibernate.initialize(incident.getProperties());
      checkProperties(incident,"stored");
      for(CustomField field: incident.getProperties().keySet()) {
        Hibernate.initialize(field.getConditions());
        Hibernate.initialize(field.getValidator());
      }
    }
  }

  /**
   * Only CustomBoolField entries are inspected, and source names the caller in the assertion
   * message. These checks run only when Java assertions are enabled.
   */
  private void checkProperties(Incident incident, String source) {
    for(Map.Entry<CustomField,Variant> e: incident.getProperties().entrySet()) {
      if (e.getKey() instanceof CustomBoolField) {
        checkBoolProperty(source,e.getValue());
      }
    }
  }

  /**
   * A stored bool property must hold TRUE, because a false value is represented by having no
   * property entry at all; a FALSE or null value trips the assertion.
   */
  private void checkBoolProperty(String source, Variant v) {
    Boolean value = CustomBoolField.value(v);
    assert Boolean.TRUE.equals(value) :
        "Expected TRUE for "+source+" bool property (as FALSE => no property), got: "+value;
  }

  /**
   * Convenience overload: no offset, custom field values merged, clip details not merged.
   */
  public List<IncidentSummary> find(IncidentFilter filter, List<CustomField> includedCustomFields,
      Integer limit, IncidentOrder order) {
    return find(filter, limit, null, order, true, includedCustomFields, false);
  }

  /**
   * Same as the full overload, with no offset.
   */
  public List<IncidentSummary> find(IncidentFilter filter,Integer limit, IncidentOrder order,
      boolean mergeCustomFieldValues, List<CustomField> includedCustomFields,
      boolean mergeIncidentClipDetials) {
    return find(filter, limit, null, order, mergeCustomFieldValues, includedCustomFields,
        mergeIncidentClipDetials);
  }

  /**
   * Runs the summary query, then indexes the results by id so the merge steps attach data to the
   * very objects in the returned list. Both merges are skipped when the query returns nothing, so
   * no IN (...) query runs with an empty id list.
   */
  public List<IncidentSummary> find(IncidentFilter filter,Integer limit, Integer offset,
      IncidentOrder order, boolean mergeCustomFieldValues, List<CustomField> includedCustomFields,
      boolean mergeIncidentClipDetails) {
    List<IncidentSummary> incidents = doFind(filter,limit,offset,order,sql -> {
      return createSQLQuery(sql,IncidentSummary.class);
    });
    if(!incidents.isEmpty()) {
      Map<Long,IncidentSummary> incidentMap = new HashMap<>();
      // If two summaries shared an id, only the last put would receive merged values, though both
      // stay in the returned list.
      incidents.forEach(r -> incidentMap.put(r.id,r));
      if (mergeCustomFieldValues) {
        mergeCustomFields(incidentMap,includedCustomFields);
      }

      if (mergeIncidentClipDetails) {
        mergeIncidentClipDetails(incidentMap);
      }
    }
    return incidents;
  }

  /**
   * A null includedCustomFields means every field is merged. An empty list means none, and the
   * method returns before any query runs. Otherwise only the listed field ids are fetched.
   */
  private void mergeCustomFields(Map<Long, IncidentSummary> incidentMap, List<CustomField> includedCustomFields) {
    if (includedCustomFields != null && includedCustomFields.isEmpty()) {
      return;
    }

    // The bool, date, text and timestamp columns are quoted identifiers, each read as its own
    // scalar below.
    String sql="select incident_id, field.name field_name, \"bool\", \"date\", \"text\", \"timestamp\" from incident_property prop "
        +"left join custom_field field on field.id = prop.custom_field_id where "
        +"prop.incident_id in (:mergeIds) ";

    if(includedCustomFields != null) {
      sql+="and field.id in (:includedCustomFieldIds) ";
    }


    //Incident ids are passed to the IN (...) clause in batches
    List<Long> incidentIds = new ArrayList<>(incidentMap.keySet());
    // Ids are sent in slices of 500. For 1203 ids the loop covers [0,500), [500,1000) and
    // [1000,1203), with Math.min capping the last end index.
    int batchSize = 500;
    for(int lastIndex=0;lastIndex<incidentIds.size();lastIndex=lastIndex+batchSize) {
      int nextIndex = Math.min(lastIndex+batchSize,incidentIds.size());
      // A fresh query is created per batch, and the field-id list is bound again each time; that
      // clause is only in the SQL when includedCustomFields is non-null.
      SQLQuery<IncidentFieldRow> query = createSQLQuery(sql,IncidentFieldRow.class);
      query.setParameterList("mergeIds",incidentIds.subList(lastIndex,nextIndex),StandardBasicTypes.LONG);
      if(null != includedCustomFields) {
        List<Long> fieldIds = includedCustomFields.stream().map(SerializableHibernateEntity::getId)
            .collect(Collectors.toList());
        query.setParameterList("includedCustomFieldIds",fieldIds,StandardBasicTypes.LONG);
      }
      // These scalar types fix the Java types of the six selected columns, in this order.
      query.addScalar("incident_id",StandardBasicTypes.LONG);
      query.addScalar("field_name",StandardBasicTypes.TEXT);
      query.addScalar("bool",StandardBasicTypes.BOOLEAN);
      query.addScalar("date",StandardBasicTypes.LOCAL_DATE);
      query.addScalar("text",StandardBasicTypes.TEXT);
      query.addScalar("timestamp",StandardBasicTypes.TIMESTAMP);
      List<IncidentFieldRow> fieldRows = query.list();
      for(IncidentFieldRow fieldRow: fieldRows) {
        IncidentSummary summary = incidentMap.get(fieldRow.incidentId);
        // Rows whose incident id is not in the map are ignored.
        if(null != summary) {
          // Variant takes text, date, timestamp and bool in that order, which differs from the
          // row's column order.
          Variant variant = new Variant(fieldRow.textValue,fieldRow.dateValue,fieldRow.timestampValue,fieldRow.boolValue);
          // Values are attached under the field name, not the field id.
          summary.addFieldValue(fieldRow.customFieldName,variant);
        }
      }
    }
  }

  /**
   * Attaches to each incident the distinct operator username and video start time of every video
   * file reached through its clips. The inner joins drop clips without files and files without an
   * operator. It uses the same 500-id batching as mergeCustomFields.
   */
  private void mergeIncidentClipDetails(Map<Long,IncidentSummary> incidentMap) {
    //Incident ids are passed to the IN (...) clause in batches
    String sql =
        "select distinct clip.incident_id, op.username, vid.start_time_stamp from incident_video_clip clip"
            + " inner join incident_video_clip_file ivcf on ivcf.incident_video_clip_id = clip.id"
            + " inner join video_file vid on vid.id = ivcf.video_file_id"
            + " inner join pss_user op on op.id = vid.operator_id"
            + " where clip.incident_id in (:mergeIds)";
    List<Long> incidentIds = new ArrayList<>(incidentMap.keySet());
    int batchSize = 500;
    for(int lastIndex=0;lastIndex<incidentIds.size();lastIndex=lastIndex+batchSize) {
      int nextIndex = Math.min(lastIndex+batchSize,incidentIds.size());
      // Logs inclusive bounds, such as rows 0 to 499 of 1203 for the first batch.
      LOG.info("Merging incident clips: rows %s to %s of %s",
          lastIndex,(nextIndex-1),incidentIds.size());
      // No scalar types are declared for this query, unlike the custom-field query.
      SQLQuery<IncidentClipRow> query = createSQLQuery(sql,IncidentClipRow.class);
      query.setParameterList("mergeIds",incidentIds.subList(lastIndex,nextIndex),StandardBasicTypes.LONG);
      List<IncidentClipRow> fieldRows = query.list();
      for(IncidentClipRow fieldRow: fieldRows) {
        IncidentSummary summary = incidentMap.get(fieldRow.incidentId);
        if(null != summary) {
          summary.addClip(fieldRow);
        }
      }
    }
  }

  /**
   * One incident_property row joined to its field name; its fields are package-private and read by
   * mergeCustomFields.
   */
  public static class IncidentFieldRow {
    final Long incidentId;
    final String customFieldName;
    final Boolean boolValue;
    final LocalDate dateValue;
    final String textValue;
    final Date timestampValue;

    public IncidentFieldRow(Number incidentId,String customFieldName,Boolean boolValue,LocalDate dateValue,
        String textValue,Date timestampValue) {
      // The id arrives as a Number and is converted with longValue, so a null id throws here.
      this.incidentId = incidentId.longValue();
      this.customFieldName = customFieldName;
      this.boolValue = boolValue;
      this.dateValue = dateValue;
      this.textValue = textValue;
      this.timestampValue = timestampValue;
    }

  }

  /**
   * One distinct incident, operator and start-time row, handed to IncidentSummary.addClip; its
   * fields are public.
   */
  public static class IncidentClipRow implements Serializable {
    private static final long serialVersionUID = 3425544174482475883L;

    public final Long incidentId;
    public final String operatorUsername;
    public final Date startTimeStamp;

    public IncidentClipRow(Number incidentId, String operatorUsername,Date startTimeStamp) {
      // As in IncidentFieldRow, the Number id is converted with longValue and must not be null.
      this.incidentId = incidentId.longValue();
      this.operatorUsername = operatorUsername;
      this.startTimeStamp = startTimeStamp;
    }
  }

  /**
   * Returns an empty list without querying when the visibility is empty, or when no live
   * relationship is visible and no recently-deleted limit is set. Otherwise the filter,
   * ParamBuilder, limit, offset and order go into one record, the helper turns it into SQL, and
   * the caller's function creates the query from that string.
   */
  private List<IncidentSummary> doFind(IncidentFilter filter, Integer limit, Integer offset,
        IncidentOrder order, Function<String,SQLQuery<IncidentSummary>> createSqlQueryFunction) {
    if(filter.visibility.isEmpty() ||
        (filter.visibility.liveVisibleRelationships == 0 &&  filter.recentlyDeletedLimit == null)) {
      return new ArrayList<>();
    }

    // The builder is seeded from the visibility and shared with the helper through the record.
    DaoUtil.ParamBuilder params = new DaoUtil.ParamBuilder(filter.visibility);
    var  queryPropertiesParams = new IncidentDaoFilterHelperSqlQueryStringParams(filter, params, limit, offset, order);
    
    // The helper gets its SQL fragment producers as method references instead of calling them
    // itself.
    IncidentDaoFilterDependencies dependencies = new IncidentDaoFilterDependencies(D::isFalse, D::ilike, D::limitWithOffset);
    IncidentDaoFilterHelper helper = new IncidentDaoFilterHelper(dependencies);
    SQLQuery<IncidentSummary> query = createSqlQueryFunction.apply(helper.buildSqlQueryString(queryPropertiesParams));
    // Parameters are bound only once the query object exists.
    params.applyParams(query);
    return query.list();
  }

  /**
   * Entry point for new incidents: it stamps the creation time and clears the version before
   * delegating to save, which also stamps the edit time.
   */
  public void add(Incident entity) {
    entity.setCreationTimeStamp(new Date());
    entity.setVersion(null);
    save(entity);
  }

  /**
   * Requires a non-null transient entity, asserts its bool properties as new and sets the edit
   * time to now; the creation time is left unchanged.
   */
  @Override
  public void save(Incident entity) {
    assert entity != null;
    assert entity.isTransient();
    checkProperties(entity,"new");
    entity.setEditTimeStamp(new Date());
    super.save(entity);
  }

  /**
   * Saves without the transient assertion, property check or edit time stamp, keeping whatever
   * timestamps the imported entity carries.
   */
  public void addImported(Incident entity) {
    super.save(entity);
  }

  /**
   * Asserts bool properties before updating; the edit time is not changed here.
   */
  @Override
  public void update(Incident entity) {
    checkProperties(entity,"updated");
    super.update(entity);
  }

  /**
   * Updates without the property check.
   */
  public void updateImported(Incident entity) {
    super.update(entity);
  }

  public Incident findBySignature(Basestation basestation,String signature) {
    return findBySignature(basestation, signature, false);
  }

  /**
   * Matches on both signature and basestation. When a match exists and andInitialise is true, the
   * incident and its direct children are force-loaded as in getWithJoins; both branches return the
   * same incident.
   */
  public Incident findBySignature(Basestation basestation,String signature, boolean andInitialise) {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(
          builder.equal(root.get(Incident_.signature),signature),
          builder.equal(root.get(Incident_.basestation),basestation)
          );
    });
    Incident incident = findUniqueByCriteria(query);
    if(incident != null && andInitialise) {
      initializeIncident(incident);
      for(Incident childIncident: incident.getChildIncidents())
        initializeIncident(childIncident);
      return incident;
    } else {
      return incident;
    }
  }

  public List<Incident> findByOwner(PssUserOrGroup owner) {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(builder.equal(root.get(Incident_.owner),owner));
    });
    return findByCriteria(query);
  }

  /**
   * Treats a null signature and an empty string alike.
   */
  public List<Incident> findWithNullSignature() {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(
          builder.or(builder.isNull(root.get(Incident_.signature)),
          builder.equal(root.get(Incident_.signature),"")));
    });
    return findByCriteria(query);
  }

  //Method to allow incidents created between provided dates to be counted
  public int count(Date startDate, Date endDate) {
    // Counts by creation time using SQL between, so both startDate and endDate are inclusive; the
    // Long count is narrowed to int.
    JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(builder.between(root.get(Incident_.creationTimeStamp),startDate,endDate));
      criteria.select(builder.count(root));
    },Long.class);
    Long count = findUniqueResult(query);
    return count.intValue();
  }

  /** Returns true if all video files associated with the specified
    * incident are stored locally.
    */
  public boolean hasOnlyLocalVideoFiles(Incident incident) {
    // Looks for one video file of the incident that meets the content_okay and content_local
    // conditions. Finding none makes the method return true, which includes an incident with no
    // clips or files.
    String sql=
      "select 1 "+
      " from incident "+
      " join incident_video_clip ivc on incident_id = incident.id "+
      " join incident_video_clip_file ivcf on incident_video_clip_id = ivc.id "+
      " join video_file vf on video_file_id = vf.id "+
      " where incident.id = :incident "+
      " and vf.content_okay"+D.isTrue()+" and vf.content_local"+D.isFalse()+
      " order by incident.id "+D.limit("1");
    return createSQLQuery(sql)
      .setParameter("incident",incident.getId(),StandardBasicTypes.LONG)
      .uniqueResult()==null;
  }

  /**
   * Selects incidents from the given source basestation, or with no source when it is null, whose
   * sync state is one of the two unsynced states.
   */
  public List<Incident> findUnsynced(Basestation sourceBasestation) {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(
          builder.equal(root.get(Incident_.sourceBasestation),
              //Use a nullLiteral instead of null to force Hibernate to use the NULL literal in SQL
              //instead of ? when testing to see if sourceBasestation is NULL
              sourceBasestation==null ? builder.nullLiteral(Basestation.class) : sourceBasestation),
          root.get(Incident_.syncState).in(
              IncidentSyncState.COMMIT_UNSYNCED,IncidentSyncState.TRANSFERRED_UNSYNCED)
          );
    });
    return findByCriteria(query);
  }

  /**
   * Picks soft-deleted incidents whose deletion time plus the policy's keep-for seconds is at or
   * before now, in state COMMIT_UNSYNCED or TRANSFERRING, at most limit rows. The states go into
   * the SQL as enum ordinals, so the match depends on the constant order in IncidentSyncState; the
   * seconds are concatenated into the SQL while now is bound.
   */
  public List<Incident> findStalledIncidentsForCleanup(int limit, DeletionPolicy policy, Date now) {
    String sql = "select i.* from incident i " +
            " where deletion_time_stamp is not null " +
            " and " + D.addSeconds("deletion_time_stamp",policy.getKeepForSecsAfterRemovedFromIncident()) + " <= :now " +
            " and sync_state in (" +
            IncidentSyncState.COMMIT_UNSYNCED.ordinal() +
            ", " +
            IncidentSyncState.TRANSFERRING.ordinal() +
            ")";

    SQLQuery<Incident> query = createSQLQuery(sql,entityClass);
    query.setMaxResults(limit);
    query.setParameter("now",now,StandardBasicTypes.TIMESTAMP);

    return query.list();
  }

  @Override
  public void deleteAll() {
    JpaCriteriaQuery<Incident> query = buildCriteriaQuery((builder,criteria,root,predicates) -> {
      predicates.add(builder.isNull(root.get(Incident_.parentIncident)));
    });
    //Only incidents without a parent incident are selected for deletion.
    findAndDeleteByCriteria(100,query);
  }
}
