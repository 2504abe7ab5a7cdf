/*
 * Supplies the hooks a FeedLogicListSubscription needs to track redaction projects. getList
 * fetches them from the Calipsa redaction logic with the stored filter and result cap, entries are
 * keyed by their Long id, matchesFilter re-checks each against the filter, and createAdto turns
 * each into a RedactionProjectAdto. Status pushes from the server listener are handed to
 * objChanged, and changed DTOs with removed ids are packed into a RedactionProjects feed event.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVisit;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.RedactionProjectAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

public class RedactionProjectSubscription extends FeedLogicListSubscription<Long,RedactionProject,RedactionProjectAdto> implements PssServerListener.RedactionProjectListener {
	private final Logic logic;
	private final RedactionProjectFilter filter;
	private final CustomField incidentLabelField;
	/**
	 * Passed unchanged with the filter to getRedactionProjects.
	 */
	private final Integer maxResults;
	/**
	 * Supplies the Calipsa visit for project URLs and the client bundle for evaluating the
	 * incident label.
	 */
	private final PssVisit visit;

	public RedactionProjectSubscription(FeedLogicSubscription.CreateToken token, FeedController feed, Logic logic, boolean frozen, RedactionProjectFilter filter, CustomField incidentLabelField, Integer maxResults, PssVisit visit) {
		super(token, feed, frozen);
		this.logic = logic;
		this.filter = filter;
		this.incidentLabelField = incidentLabelField;
		this.maxResults = maxResults;
		this.visit = visit;
	}

	@Override
	protected List<RedactionProject> getList() {
		return logic.calipsaRedactionLogic().getRedactionProjects(filter, maxResults);
	}

	@Override
	protected Long getId(RedactionProject redactionProject) {
		return redactionProject.getId();
	}

	@Override
	protected Long getIdFromAdto(RedactionProjectAdto obj) {
		return obj.id;
	}

	/**
	 * Mutates the given project by replacing its incident with the one logic currently holds; the
	 * project must already have an incident, whose id is read.
	 */
	@Override
	protected boolean matchesFilter(RedactionProject redactionProject) {
		// get up-to-date version from logic
		redactionProject.setIncident(logic.getIncident(redactionProject.getIncident().getId()));

		// match filter
		return filter.matches(redactionProject);
	}

	@Override
	protected RedactionProjectAdto createAdto(RedactionProject redactionProject) {
		String calipsaProjectUrl = null;
		String incidentLabel = null;

		CalipsaRedactionLogic calipsaRedactionLogic = logic.calipsaRedactionLogic();

		RedactionProject initialisedRedactionProject = calipsaRedactionLogic.getInitialisedRedactionProject(redactionProject.getId());
		if (initialisedRedactionProject != null) {
			CalipsaVisit calipsaVisit = calipsaRedactionLogic.getCalipsaVisit(visit);
			// Progress is looked up with the passed project but set on the initialised copy, which
			// is the one serialised.
			initialisedRedactionProject.setProgress(calipsaRedactionLogic.getActiveRedactionProgress(redactionProject));
			calipsaProjectUrl = calipsaRedactionLogic.buildCalipsaProjectUrl(redactionProject.getCalipsaWebUrl(), calipsaVisit);

			if (incidentLabelField != null) {
				// Label is incidentLabelField evaluated against the incident with the visit's
				// client bundle; it stays null when the field is unset or evaluates to null.
				Variant prop = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL).evaluate(initialisedRedactionProject.getIncident(), incidentLabelField, visit.getClientBundle());
				incidentLabel = (prop == null ? null : prop.getText());
			}

			return RedactionProjectAdto.from(initialisedRedactionProject, calipsaProjectUrl, incidentLabel);
		} else {
			// No initialised project is available, so a minimal DTO is built from the given
			// project with the URL, label, progress and other optional fields left null.
			return new RedactionProjectAdto(redactionProject.getId(), redactionProject.getProjectId(),
					redactionProject.getProjectName(), redactionProject.getIncident().getId(),
					redactionProject.getOriginalClip().getId(), null, null,
					redactionProject.getProjectStatus(), null, null);
		}
	}

	@Override
	protected FeedEventAdto storeUpdatesInEvent(List<RedactionProjectAdto> statuses, List<Long> removedIds) {
		// Wraps changed DTOs and removed ids in the redaction-project event variant.
		return new FeedEventAdto.RedactionProjects(statuses, removedIds);
	}

	@Override
	public void updateRedactionProjectStatus(RedactionProject redactionProject) {
		// Each status push is handed to the base class's objChanged.
		objChanged(redactionProject);
	}
}
