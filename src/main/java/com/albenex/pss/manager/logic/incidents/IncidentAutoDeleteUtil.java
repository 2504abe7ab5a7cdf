/*
 * Builds the text of incident search expressions that find incidents due for automatic deletion
 * now, or due within a forecast number of days, and runs those searches. A retention restriction
 * becomes a period in seconds and a search field. The period becomes a dateAdd comparison, and
 * pieces are joined with and or with the last-update fallback. The result is parsed into an
 * IncidentFilter, and its matches are fetched one page at a time, newest first. The methods keep
 * no state, and every input arrives through FindDeleteParams or the arguments.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

class IncidentAutoDeleteUtil {
  /** Get an SQL expression that matches incidents that qualify for deletion (or preview of deletion) according to
   * the chosen period or forecast period.
   */
  static String getDateExpression(IncidentFindForAutoDeleteFactory.FindDeleteParams params, long period, String searchField) {
    // A forecastDays value of zero or below selects the match-now form.
    return params.forecastDays() > 0 ?
        willBeDeletedBetweenNowAndForecastFuture(searchField, period, params.forecastDays()) :
        willBeDeletedNow(searchField, period);
  }

  /** Returns an SQL expression that matches when the date stored in <code>searchField</code> will be older than the
   * <code>period</code> of time, relative to now.
   */
  static String willBeDeletedNow(String searchField, long period) {
    // Periods under one day, or not a whole number of days, stay in seconds. Whole-day periods
    // become days, so 90000 seconds stays x = 90000 seconds and 172800 gives x = 2.
    var useSeconds = period < 60 * 60 * 24L || period % (60 * 60 * 24L) != 0;
    var xUnits = useSeconds ? "second" : "day";
    var x = useSeconds ? period : period / (60 * 60 * 24L);
    // With creationtime and period 3600 this yields ( creationtime <= dateAdd( -3600, second,
    // now() )), which is true once the field is at least an hour old.
    return "( %s <= dateAdd( %s, %s, now() ))".formatted(searchField, -x, xUnits);
  }

  /** Returns an SQL expression that evaluates to true if incidents with <code>searchField</code> will be deleted before
   * <code>duringForecastPeriod</code> days from now.
   */
  static String willBeDeletedBetweenNowAndForecastFuture(String searchField, long period, int duringForecastPeriod) {
    var useSeconds = (period < 60 * 60 * 24L || period % (60 * 60 * 24L) != 0);
    var xUnits = useSeconds ? "second" : "day";
    var x = useSeconds ? period : period / (60 * 60 * 24L);
    // With updatetime, period 172800 and a 7-day forecast this yields ( dateAdd( 2, day,
    // updatetime ) < dateAdd( 7, day, now() ) ), which is true when the expiry point falls before
    // a week from now.
    return "( dateAdd( %s, %s, %s ) < dateAdd( %s, day, now() ) )".formatted(x, xUnits, searchField, duringForecastPeriod);
  }

  static String and(String lhs, String rhs) {
    // Each operand gets its own parentheses, so an OR inside either side cannot bind across the
    // AND.
    return "( ( %s ) AND ( %s ) )".formatted(lhs, rhs);
  }

  static Long getProtectionSecondsForOffset(IncidentDeleteRestriction retainFor) {
    // The switch has no default, so a new RestrictionType constant will not compile until it is
    // handled here and in getSearchFieldFor.
    return switch (retainFor.getRestrictionType()) {
      case sinceIncidentCreated ->
        retainFor.getRetainSinceIncidentCreated().toSeconds();
      case sinceIncidentUpdated ->
        retainFor.getRetainSinceIncidentLastUpdated().toSeconds();
      case sinceEarliestIncidentMediaStart ->
        retainFor.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident().toSeconds();
      case sinceLatestIncidentMediaStart ->
        retainFor.getRetainSinceIncidentLatestStartTimeOfMediaInIncident().toSeconds();
    };
  }

  static String getSearchFieldFor(IncidentDeleteRestriction.RestrictionType offsetType) {
    return switch (offsetType) {
      // These strings are placed unquoted into expression text: the two media cases are function
      // calls, and the other two are plain field names.
      case sinceIncidentCreated -> "creationtime";
      case sinceIncidentUpdated -> "updatetime";
      case sinceEarliestIncidentMediaStart -> "mediaearlieststarttime()";
      case sinceLatestIncidentMediaStart -> "medialateststarttime()";
    };
  }

  /** Generate the expression that matches incidents by the given expression, or by their creation time when they
   * have no update time.
   */
  static String getSearchStatementForLastUpdateTime(long period, int forecastDays, String expressionForFieldLessThanLastProtectedDate) {
    var updateTimeStamp = getSearchFieldFor(IncidentDeleteRestriction.RestrictionType.sinceIncidentUpdated);
    var backupField = getSearchFieldFor(IncidentDeleteRestriction.RestrictionType.sinceIncidentCreated);
    // The fallback tests creationtime under the same period and forecast rule, so an incident that
    // was never updated is judged by when it was created.
    var dateSearch = forecastDays > 0 ? willBeDeletedBetweenNowAndForecastFuture(backupField, period, forecastDays) : willBeDeletedNow(backupField, period);
    // With period 86400 and no forecast this gives ( updatetime = NULL AND ( creationtime <=
    // dateAdd( -1, day, now() )) ) OR ( the given expression ).
    return """
    ( %s = NULL AND %s )
    OR
    ( %s )
""".formatted(updateTimeStamp, dateSearch, expressionForFieldLessThanLastProtectedDate);
  }

  static List<IncidentSummary> findIncidentsWithFilter(IncidentFindForAutoDeleteFactory.FindDeleteParams params, IncidentFilter filter) {
    // The empty list means only the custom fields named in params are loaded.
    return findIncidentsWithFilterAndSpecifiedFields(params, filter, Collections.emptyList());
  }


  static List<IncidentSummary> findIncidentsWithFilterAndSpecifiedFields(IncidentFindForAutoDeleteFactory.FindDeleteParams params, IncidentFilter filter, List<CustomField> toMerge) {
    // Duplicates between the two lists are not removed, and the flag passed to find is true only
    // when at least one custom field is requested.
    var allRequestedFields = Stream.concat(params.includedCustomFields().stream(), toMerge.stream()).toList();
    // Results are ordered newest created first, at most params.limit() rows, starting at
    // params.offset().
    return params.ctxt().db.incidents.find(filter, params.limit(), params.offset(), IncidentDao.IncidentOrder.MOST_RECENTLY_CREATED, !allRequestedFields.isEmpty(), allRequestedFields, false);
  }

  static IncidentFilter.Builder buildFilterWith(IncidentFindForAutoDeleteFactory.FindDeleteParams params, String rawExpression, UiBundle.Accessor uiBundle) throws ExpressionException {
    // ExpressionParser.parse runs before any filter setting and throws ExpressionException on a
    // bad expression. The predicate passed to it returns true for every input. Deleted and pushed
    // incidents are always excluded and live ones included, while site incidents are included only
    // for preview runs.
    return new IncidentFilter.Builder(null, uiBundle)
        .setAdvancedFilter(ExpressionParser.parse(rawExpression, params.fieldSet(), r -> true, ExpressionParser.ProcessType.INCIDENT_SEARCH,null))
        .setRawAdvancedFilter(rawExpression)
        .setIncludeDeleted(false)
        .setIncludeLive(true)
        .setIncludeSiteIncidents(params.forPreview())
        .setIncludePushed(false);
  }
}
