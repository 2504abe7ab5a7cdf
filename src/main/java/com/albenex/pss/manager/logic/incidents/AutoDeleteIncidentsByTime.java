/*
 * Finds incidents to auto-delete by age alone, using the policy's incident retention period with
 * no category clause. findIncidentsToDelete converts the restriction into seconds and a search
 * field and builds the date clause. It then branches on the restriction type to run one or two
 * queries through IncidentAutoDeleteUtil. A filter expression that fails to parse is logged and
 * yields an empty list instead of an exception.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.buildFilterWith;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.findIncidentsWithFilter;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getDateExpression;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getProtectionSecondsForOffset;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getSearchFieldFor;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getSearchStatementForLastUpdateTime;

public class AutoDeleteIncidentsByTime implements IncidentDeletionFinder {
    private final static Log LOG = Log.makeLog();
    private final UiBundle.Accessor uiBundle;

    public AutoDeleteIncidentsByTime(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    @Override
    public List<IncidentSummary> findIncidentsToDelete(
            DeletionPolicy policy,
            IncidentFindForAutoDeleteFactory.FindDeleteParams params
    ) {
        IncidentDeleteRestriction retainFor = policy.getIncidentRetentionPeriod();
        Long period = getProtectionSecondsForOffset(retainFor);
        String fieldName = getSearchFieldFor(retainFor.getRestrictionType());
        // The clause is built before the try block so that the catch can include it in the log
        // message.
        String expressionForFieldLessThanLastProtectedDate = getDateExpression(params, period, fieldName);
        try {
            return switch (retainFor.getRestrictionType()) {
                case sinceIncidentCreated ->
                        findIncidentsWithFilter(
                                params,
                                IncidentAutoDeleteUtil.buildFilterWith(params,
                                        expressionForFieldLessThanLastProtectedDate, uiBundle
                                ).build()
                        );
                case sinceEarliestIncidentMediaStart, sinceLatestIncidentMediaStart ->
                        findIncidentsByClipTimeOrBeCreationTimeWhenNoClips(params, period,
                                expressionForFieldLessThanLastProtectedDate);
                case sinceIncidentUpdated ->
                        getByIncidentOffsetAndDefaultToCreationIfNotPresent(params, period,
                                expressionForFieldLessThanLastProtectedDate);
            };
        } catch (ExpressionException e) {
            LOG.error(e, "Failure parsing filter expression %s, returning empty results",
                    expressionForFieldLessThanLastProtectedDate
            );
            return Collections.emptyList();
        }
    }

    private List<IncidentSummary> getByIncidentOffsetAndDefaultToCreationIfNotPresent(
            IncidentFindForAutoDeleteFactory.FindDeleteParams params,
            long period,
            String rawExpression
    ) throws ExpressionException {
        // The plain date clause is wrapped by getSearchStatementForLastUpdateTime, together with
        // the period and forecast days, before the filter is built.
        String complete = getSearchStatementForLastUpdateTime(period, params.forecastDays(), rawExpression);
        return findIncidentsWithFilter(params,
                buildFilterWith(params, complete, uiBundle).build()
        );
    }

    private List<IncidentSummary> findIncidentsByClipTimeOrBeCreationTimeWhenNoClips(
            IncidentFindForAutoDeleteFactory.FindDeleteParams params,
            long period,
            String rawExpression
    ) throws ExpressionException {
        // Incidents with at least one clip are matched by the clip-time clause passed in.
        // Incidents with none are matched by a new clause on the creation-time field, using the
        // same period.
        IncidentFilter filterForIncidentsWithClips = buildFilterWith(params, rawExpression, uiBundle)
                .withClipCount(">", 0).build();
        IncidentFilter filterForDefaulting = buildFilterWith(params,
                getDateExpression(params, period, getSearchFieldFor(IncidentDeleteRestriction.RestrictionType.sinceIncidentCreated)), uiBundle)
                .withNoClips()
                .build();
        // distinct removes any incident returned by both queries, leaving a single combined list.
        return Stream.concat(
                findIncidentsWithFilter(params, filterForIncidentsWithClips).stream(),
                findIncidentsWithFilter(params, filterForDefaulting).stream()
        ).distinct().toList();
    }
}
