/*
 * Collects the criteria of an incident search as public fields, filled through a chained Builder.
 * The Builder keeps the live/deleted choice, the owned/shared/supervised choice and the advanced
 * filter's text to itself, and turns the choices into filter.visibility only when build() runs.
 * When a permission provider is given, build() uses getPermittedIncidentVisibility, which
 * intersects the user's permissions with the requested relationships. Time and free-text searches
 * pick their custom fields from a CustomFieldSet at the moment the setter is called.
 * createAuditString renders the chosen criteria as key/value text for the audit log.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Query by example object for incidents; IncidentDaoFilterHelper turns it into SQL. Like
 * VideoFileFilter, a Builder works out the visibility from the user's permissions.
 */
public class IncidentFilter {

	/** A condition on the number of clips of an incident, e.g. "&gt;" 0. */
	public record ClipNumberCondition(boolean enabled, String operator, int count) {
	}

	public Long id;

	/** Clip time range (and the free time custom fields) */
	public Date start, end;
	/** Incident creation time range */
	public Date creationStart, creationEnd;

	/**
	 * createAuditString lists these only when non-null, joined with ", ", with devices shown by
	 * display id.
	 */
	public List<PssUserOrGroup> owners;
	public List<PssUserOrGroup> operators;
	public List<Device> devices;
	public List<Long> videoFileIds;

	/** Restrict the set of items by the visibility of the logged-in user */
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
	/** Deleted incidents are only included when deleted after this date */
	public Date recentlyDeletedLimit;
	/**
	 * These three start true, so a fresh filter includes restricted, pushed and site incidents
	 * until a setter turns them off.
	 */
	public boolean includeAllRestricted = true;
	public boolean includePushed = true;
	public boolean includeSiteIncidents = true;
	public boolean recentlyEdited;
	public boolean onlySharedIncidents;
	public boolean newlyShared;
	public boolean newlyOwned;
	public boolean onlyExternalLink;
	public boolean onlyActiveExternalLink;
	public PssUserStats loggedInUserStats;

	public Map<CustomField, Variant.Pair> customFields;
	/** Glob style free text; searched in the free text custom fields */
	public String freeText;
	/**
	 * Starts as an empty list, not null, and is replaced only by setFreeText when both text and a
	 * field set are given.
	 */
	public List<CustomField> freeTextFields = Collections.emptyList();
	/** Custom time fields searched with the start/end range */
	public List<CustomField> freeTimeFields = Collections.emptyList();
	public String transcriptContains;

	/** Advanced filter expression */
	public Expression advancedFilter;

	/**
	 * Null until withClipCount or withNoClips sets it; both of those always set enabled to true.
	 */
	public ClipNumberCondition clipNumberCondition;

	/** Keyset paging: id and ordering value of the last row of the previous batch */
	public Long batchFetchLastId;
	public Date batchFetchLastValue;

	public UiBundle.Accessor accessor;

	/**
	 * Fields that affect visibility are held on the builder and only turned into
	 * filter.visibility when build() runs.
	 */
	public static class Builder {
		/**
		 * The filter being built; build() returns this same instance, so setter calls made after
		 * build() still change a filter already handed out.
		 */
		private final IncidentFilter filter;
		private final UserPermissionProvider provider;

		/**
		 * All start false: unless includeLive or includeDeleted is set, both visibility masks come
		 * out 0 in build().
		 */
		private boolean includeLive;
		private boolean includeDeleted;
		private boolean owned;
		private boolean shared;
		private boolean supervised;
		/**
		 * Kept only for createAuditString; the parsed expression goes to filter.advancedFilter
		 * through setAdvancedFilter.
		 */
		private String rawAdvancedFilter;

		/**
		 * provider may be null; build() and field selection then make choices without permission
		 * checks. The accessor is needed by createAuditString to format dates and custom field
		 * values.
		 */
		public Builder(final UserPermissionProvider provider, final UiBundle.Accessor accessor) {
			this.provider = provider;
			filter = new IncidentFilter();
			filter.accessor = accessor;
		}

		/**
		 * Each call recomputes filter.visibility from the builder's current flags, overwriting the
		 * previous value.
		 */
		public IncidentFilter build() {
			if (provider != null) {
				filter.visibility = getPermittedIncidentVisibility(provider, includeLive, includeDeleted, owned, shared, supervised);
			} else {
				// Without a provider there is no user and no permission check: each mask is ALL or
				// 0 from the include flags alone, and owned, shared and supervised are ignored.
				filter.visibility = new OwnedItemVisibility(null, includeLive ? OwnedItemVisibility.ALL : 0,
						includeDeleted ? OwnedItemVisibility.ALL : 0, false);
			}
			return filter;
		}

		public String createAuditString() {
			// A LinkedHashMap keeps keys in insertion order, so the audit text always lists the
			// criteria in the order of the checks below. Flag criteria are put with a null value,
			// as bare keys.
			final LinkedHashMap<String, String> args = new LinkedHashMap<>();
			if (filter.start != null) args.put("earliest", filter.accessor.formatLongDateTimeSecs(filter.start));
			if (filter.end != null) args.put("latest", filter.accessor.formatLongDateTimeSecs(filter.end));
			if (filter.owners != null) {
				args.put("owners", filter.owners.stream().map(PssUserOrGroup::toString).collect(Collectors.joining(", ")));
			}
			if (filter.operators != null) {
				args.put("deviceOperators", filter.operators.stream().map(PssUserOrGroup::toString).collect(Collectors.joining(", ")));
			}
			if (filter.devices != null) {
				args.put("devices", filter.devices.stream().map(Device::getDisplayId).collect(Collectors.joining(", ")));
			}
			if (filter.freeText != null) args.put("text", filter.freeText);
			// Deleted without live is logged as onlyIncludeDeleted, deleted with live as
			// includeDeleted; live alone adds nothing.
			if (includeDeleted) {
				if (!includeLive) args.put("onlyIncludeDeleted", null);
				else args.put("includeDeleted", null);
			}
			if (owned) args.put("myIncidents", null);
			if (shared) args.put("sharedIncidents", null);
			if (supervised) args.put("supervisedIncidents", null);
			if (filter.recentlyEdited) args.put("recentlyEdited", null);
			if (filter.onlySharedIncidents) args.put("onlySharedIncidents", null);
			if (filter.onlyExternalLink) args.put("onlyExternalLink", null);
			if (filter.onlyActiveExternalLink) args.put("onlyActiveExternalLink", null);
			if (filter.newlyShared) args.put("newlyShared", null);
			if (filter.newlyOwned) args.put("newlyOwned", null);
			// Custom field criteria are expanded into their own keys, formatted through the
			// accessor.
			if (filter.customFields != null && !filter.customFields.isEmpty()) args.putAll(CustomField.customFieldsToString(filter.customFields, filter.accessor));
			if (!StringUtil.isEmpty(rawAdvancedFilter)) args.put("advancedFilter", rawAdvancedFilter);
			// Transcript text is logged only when not blank; withTranscriptContains has already
			// trimmed it or turned it to null.
			if (StringUtil.isNotBlank(filter.transcriptContains)) args.put("transcriptTextContains", filter.transcriptContains);
			return StringUtil.createKeyValueAuditString(args);
		}

		/** The start of the clip time range; the set's date/time fields are searched too. */
		public Builder setStart(final Date start, final CustomFieldSet fieldSet) {
			filter.start = start;
			setTimeFields(fieldSet);
			return this;
		}

		public Builder setEnd(final Date end, final CustomFieldSet fieldSet) {
			filter.end = end;
			setTimeFields(fieldSet);
			return this;
		}

		/**
		 * Runs on every setStart and setEnd call; a null field set leaves the earlier list
		 * unchanged. Only DATE and TIMESTAMP fields the user may see are kept.
		 */
		private void setTimeFields(final CustomFieldSet fieldSet) {
			if (fieldSet != null) {
				filter.freeTimeFields = visibleFields(fieldSet).stream()
						.filter(f -> f.getValueType() == CustomField.CustomFieldValueType.DATE
								|| f.getValueType() == CustomField.CustomFieldValueType.TIMESTAMP)
						.collect(Collectors.toList());
			}
		}

		private List<CustomField> visibleFields(final CustomFieldSet fieldSet) {
			// With a provider, which fields count as visible depends on the logged-in user's
			// permissions.
			return provider != null ? fieldSet.getVisibleFields(provider) : fieldSet.getVisibleFields();
		}

		/** Blank text disables the free text search. */
		public Builder setFreeText(final String text, final CustomFieldSet fieldSet) {
			// Blank or null text becomes null, which disables the search; freeTextFields is then
			// left as it was.
			filter.freeText = StringUtil.trimToNull(text);
			if (filter.freeText != null && fieldSet != null) {
				// With a provider the field set decides the searchable fields; without one, every
				// visible text, text list, tag list or enumeration field is searched.
				filter.freeTextFields = provider != null ? fieldSet.getTextSearchFields(provider) : visibleFields(fieldSet).stream()
						.filter(f -> f.isText() || f.isTextList() || f.isTagList() || f.isEnumeration())
						.collect(Collectors.toList());
			}
			return this;
		}

		public Builder setOwners(final List<PssUserOrGroup> owners) {
			filter.owners = owners;
			return this;
		}

		public Builder setOperators(final List<PssUserOrGroup> operators) {
			filter.operators = operators;
			return this;
		}

		public Builder setDevices(final List<Device> devices) {
			filter.devices = devices;
			return this;
		}

		public Builder setCustomFields(final Map<CustomField, Variant.Pair> customFields) {
			filter.customFields = customFields;
			return this;
		}

		public Builder setIncludeLive(final boolean includeLive) {
			this.includeLive = includeLive;
			return this;
		}

		public Builder setIncludeDeleted(final boolean includeDeleted) {
			this.includeDeleted = includeDeleted;
			return this;
		}

		public Builder setOwned(final boolean owned) {
			this.owned = owned;
			return this;
		}

		public Builder setShared(final boolean shared) {
			this.shared = shared;
			return this;
		}

		public Builder setSupervised(final boolean supervised) {
			this.supervised = supervised;
			return this;
		}

		public Builder setIncludeAllRestricted(final boolean includeAllRestricted) {
			filter.includeAllRestricted = includeAllRestricted;
			return this;
		}

		public Builder setRecentlyEdited(final boolean recentlyEdited) {
			filter.recentlyEdited = recentlyEdited;
			return this;
		}

		public Builder setOnlySharedIncidents(final boolean onlySharedIncidents) {
			filter.onlySharedIncidents = onlySharedIncidents;
			return this;
		}

		public Builder setOnlyExternalLink(final boolean onlyExternalLink) {
			filter.onlyExternalLink = onlyExternalLink;
			return this;
		}

		public Builder setOnlyActiveExternalLink(final boolean onlyActiveExternalLink) {
			filter.onlyActiveExternalLink = onlyActiveExternalLink;
			return this;
		}

		public Builder setIncludePushed(final boolean includePushed) {
			filter.includePushed = includePushed;
			return this;
		}

		public Builder setIncludeSiteIncidents(final boolean includeSiteIncidents) {
			filter.includeSiteIncidents = includeSiteIncidents;
			return this;
		}

		public Builder setAdvancedFilter(final Expression expression) {
			filter.advancedFilter = expression;
			return this;
		}

		/** The text of the advanced filter, for auditing. */
		public Builder setRawAdvancedFilter(final String rawAdvancedFilter) {
			this.rawAdvancedFilter = rawAdvancedFilter;
			return this;
		}

		public Builder setNewlyShared(final boolean newlyShared) {
			filter.newlyShared = newlyShared;
			return this;
		}

		public Builder setNewlyOwned(final boolean newlyOwned) {
			filter.newlyOwned = newlyOwned;
			return this;
		}

		public Builder setPssUserStats(final PssUserStats loggedInUserStats) {
			filter.loggedInUserStats = loggedInUserStats;
			return this;
		}

		public Builder setRecentlyDeletedLimit(final Date recentlyDeletedLimit) {
			filter.recentlyDeletedLimit = recentlyDeletedLimit;
			return this;
		}

		public Builder withTranscriptContains(final String transcriptContains) {
			filter.transcriptContains = StringUtil.trimToNull(transcriptContains);
			return this;
		}

		/** Only incidents whose clip count compares with count as the SQL operator says. */
		public Builder withClipCount(final String operator, final int count) {
			// The operator string is stored exactly as given, e.g. withClipCount(">", 2) for
			// incidents with more than two clips.
			filter.clipNumberCondition = new ClipNumberCondition(true, operator, count);
			return this;
		}

		/** Only incidents without clips. */
		public Builder withNoClips() {
			return withClipCount("=", 0);
		}
	}

	/**
	 * Separate relationship masks for live and deleted incidents, as
	 * VideoFileFilter.getPermittedVideoFileVisibility does for videos.
	 */
	public static OwnedItemVisibility getPermittedIncidentVisibility(
			final UserPermissionProvider provider,
			final boolean includeLive,
			final boolean includeDeleted,
			final boolean owned,
			final boolean shared,
			final boolean supervised) {
		// Bits: 1 owned, 2 shared, 8 supervised; an ACCESS_ALL permission sets the whole 0x1f mask
		// instead of single bits.
		int liveVisibility = 0;
		int deletedVisibility = 0;

		if (includeLive) {
			if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_ALL)) liveVisibility |= 0x1f;
			else {
				if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_OWNED)) liveVisibility |= 1;
				if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_SHARED)) liveVisibility |= 2;
				if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_SUPERVISED)) liveVisibility |= 8;
			}
		}

		// Deleted incidents are governed by their own permissions, so a user may see owned live
		// incidents and still see no deleted ones.
		if (includeDeleted) {
			if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_ALL)) deletedVisibility |= 0x1f;
			else {
				if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_OWNED)) deletedVisibility |= 1;
				if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_SHARED)) deletedVisibility |= 2;
				if (provider.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_SUPERVISED)) deletedVisibility |= 8;
			}
		}

		// Narrows both masks to the requested relationships, and only when at least one was
		// requested. Example: a user holding INCIDENT_ACCESS_ALL asks for owned only: live is 0x1f
		// & 1 = 1. A user holding only INCIDENT_ACCESS_SHARED who asks for owned gets 2 & 1 = 0,
		// so no live incidents.
		if (owned || shared || supervised) {
			int filter = 0;
			if (owned) filter |= 1;
			if (shared) filter |= 2;
			if (supervised) filter |= 8;
			liveVisibility &= filter;
			deletedVisibility &= filter;
		}

		// The masks are tied to the logged-in user, so the relationship bits are judged against
		// that user.
		return new OwnedItemVisibility(provider.getLoggedInUser(), liveVisibility, deletedVisibility, false);
	}
}
