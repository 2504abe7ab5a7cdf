/*
 * Criteria for picking redaction projects, built through Builder and then either turned into a
 * query by a DAO or applied to one project in memory by matches. The Builder fills the public
 * fields directly. It keeps the owned, shared and supervised flags itself and turns them into the
 * incident visibility, using the permission provider, only in build. createAuditString describes
 * the same settings as key-value text for audit records.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Query by example object for automatic redaction projects (RedactionProjectDao, subscriptions).
 * Projects belong to incidents, so the visibility comes from the incident access permissions.
 */
public class RedactionProjectFilter {

	/**
	 * The default lets every incident through; Builder.build replaces it only when a permission
	 * provider was given.
	 */
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
	/** Ids of the projects on the redaction service */
	public Collection<String> calipsaProjectIds;
	public Long incidentId;
	public List<PssUserOrGroup> owners;
	/** Glob pattern */
	public String redactionProjectName;
	/** Glob pattern */
	public String projectGroup;
	/**
	 * Null means any status. An empty set matches no project in matches, whereas empty id and
	 * owner collections impose no limit.
	 */
	public Set<ProjectStatus> redactionProjectStatuses;
	/** The incident label custom field and the label to match (glob) */
	public CustomField incidentLabelField;
	public String incidentLabel;
	public CustomFieldSet customFieldSet;
	public UiBundle.Accessor accessor;

	/** The incident label condition as a custom field match; null when not filtering by label. */
	public Variant.Pair makeIncidentLabelValue() {
		if (incidentLabelField == null || StringUtil.isEmpty(incidentLabel)) {
			return null;
		}
		return new Variant.Pair(Variant.text(incidentLabel), null);
	}

	public boolean matches(RedactionProject project) {
		// Each check below rejects early; a null or empty id collection skips this one.
		if (calipsaProjectIds != null && !calipsaProjectIds.isEmpty() && !calipsaProjectIds.contains(project.getProjectId())) return false;
		if (incidentId != null && (project.getIncident() == null || !incidentId.equals(project.getIncident().getId()))) return false;
		if (owners != null && !owners.isEmpty() && !owners.contains(project.getOwner())) return false;
		// The glob is turned into a LIKE pattern by SqlUtil.globToLike and compared with
		// SqlUtil.sqlIlike; an empty name pattern skips the check.
		if (!StringUtil.isEmpty(redactionProjectName) && !SqlUtil.sqlIlike(project.getProjectName(), SqlUtil.globToLike(redactionProjectName))) return false;
		if (redactionProjectStatuses != null && !redactionProjectStatuses.contains(project.getProjectStatus())) return false;
		// The visibility and label checks need the incident, so a project without one passes them;
		// it still fails an incidentId condition above.
		if (project.getIncident() != null) {
			if (visibility != null && !visibility.isItemVisible(project.getIncident(), false, false)) return false;
			Variant.Pair label = makeIncidentLabelValue();
			// The label condition is skipped when no custom field set was given, even if a label
			// was.
			if (label != null && customFieldSet != null && !customFieldSet.matches(project.getIncident(), incidentLabelField, label, accessor)) return false;
		}
		return true;
	}

	/**
	 * Setters return the builder for chaining; the fields they set live on one filter instance
	 * created up front.
	 */
	public static class Builder {
		private final RedactionProjectFilter filter = new RedactionProjectFilter();
		private final UserPermissionProvider provider;
		private boolean owned;
		private boolean shared;
		private boolean supervised;

		/** A null provider sees every project. */
		public Builder(UserPermissionProvider provider, UiBundle.Accessor accessor) {
			this.provider = provider;
			filter.accessor = accessor;
		}

		/**
		 * Visibility is worked out here, after all with* calls, so their call order does not
		 * matter. Each call returns that same filter object, so later with* calls still change it.
		 */
		public RedactionProjectFilter build() {
			if (provider != null) {
				filter.visibility = IncidentFilter.getPermittedIncidentVisibility(provider, true, false, owned, shared, supervised);
			}
			return filter;
		}

		/**
		 * A LinkedHashMap keeps keys in the order they were put, so the text lists them in a fixed
		 * order. Flags are put with a null value, meaning the key alone. Example: incidentId 42
		 * with owned set gives the pairs incidentId=42 and owned with no value, before
		 * StringUtil.createKeyValueAuditString formats them.
		 */
		public String createAuditString() {
			final LinkedHashMap<String, String> args = new LinkedHashMap<>();
			if (filter.incidentId != null) args.put("incidentId", filter.incidentId.toString());
			if (!StringUtil.isEmpty(filter.redactionProjectName)) args.put("redactionProjectName", filter.redactionProjectName);
			// Statuses are listed by enum name, joined with a comma and a space, such as READY,
			// REDACTED, in the set's iteration order.
			if (filter.redactionProjectStatuses != null) args.put("redactionProjectStatuses", filter.redactionProjectStatuses.stream().map(Enum::name).collect(Collectors.joining(", ")));
			if (!StringUtil.isEmpty(filter.projectGroup)) args.put("projectGroup", filter.projectGroup);
			if (filter.owners != null) args.put("owners", filter.owners.stream().map(PssUserOrGroup::toString).collect(Collectors.joining(", ")));
			if (owned) args.put("owned", null);
			if (shared) args.put("shared", null);
			if (supervised) args.put("supervised", null);
			// Unlike the name and the group, the label is recorded when it is empty, as long as it
			// is not null.
			if (filter.incidentLabel != null) args.put("incidentLabel", filter.incidentLabel);
			return StringUtil.createKeyValueAuditString(args);
		}

		public Builder withIncidentId(Long incidentId) {
			filter.incidentId = incidentId;
			return this;
		}

		public Builder withCalipsaProjectIds(Collection<String> projectIds) {
			filter.calipsaProjectIds = projectIds;
			return this;
		}

		public Builder withRedactionProjectName(String name) {
			filter.redactionProjectName = name;
			return this;
		}

		public Builder withRedactionProjectStatuses(Set<ProjectStatus> statuses) {
			filter.redactionProjectStatuses = statuses;
			return this;
		}

		public Builder withProjectGroup(String projectGroup) {
			filter.projectGroup = projectGroup;
			return this;
		}

		public Builder withOwners(List<PssUserOrGroup> owners) {
			filter.owners = owners;
			return this;
		}

		public Builder withOwned(boolean owned) {
			this.owned = owned;
			return this;
		}

		public Builder withShared(boolean shared) {
			this.shared = shared;
			return this;
		}

		public Builder withSupervised(boolean supervised) {
			this.supervised = supervised;
			return this;
		}

		/**
		 * All three parts are needed for the label condition: makeIncidentLabelValue needs the
		 * field and a non-empty label, and matches also needs the field set.
		 */
		public Builder withIncidentLabel(CustomFieldSet fieldSet, CustomField field, String label) {
			filter.customFieldSet = fieldSet;
			filter.incidentLabelField = field;
			filter.incidentLabel = label;
			return this;
		}
	}
}
