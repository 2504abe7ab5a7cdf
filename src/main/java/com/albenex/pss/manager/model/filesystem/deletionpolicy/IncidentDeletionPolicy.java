package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.DurationSecondsJsonAdapter;
import com.albenex.pss.util.DateUtil;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * When incidents are deleted automatically: never, a fixed time after an event, by the value of
 * a category field, or by the auto delete field of each incident (advanced configuration).
 */
public class IncidentDeletionPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How the retention of incidents is set up. */
	public enum ConfigurationType {
		/** Incidents are never deleted automatically. */
		never_delete,
		/** Incidents are deleted once {@link IncidentDeletionPolicy#getIncidentRetentionPeriod()} has passed. */
		delete_after_time,
		/** Incidents are kept by the value of the selected category field. */
		protect_by_category,
		/** Each incident's own auto delete field decides. */
		advanced_config
	}

	private ConfigurationType configurationType = ConfigurationType.never_delete;
	/** True to tell users when their incidents will soon be deleted. */
	public boolean notifyWhenIncidentsNearDeletion;
	private String selectedCategoryForProtection = "";
	/** The longest time any incident can be kept, used to bound forecasts. */
	@JsonAdapter(DurationSecondsJsonAdapter.class)
	private Duration incidentRetentionLongPeriod = Duration.ZERO;
	/**
	 * Keys are custom field names; the inner maps go from a field value to its restriction. The
	 * insertion order decides which field is chosen by default.
	 */
	private LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionProtections = new LinkedHashMap<>();
	/** Keyed by custom field name: the restriction for incidents whose value is blank. */
	private Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionProtections = new HashMap<>();
	private IncidentDeleteRestriction incidentRetentionPeriod = new IncidentDeleteRestriction();

	public IncidentDeletionPolicy() {
	}

	public IncidentDeletionPolicy(ConfigurationType configurationType) {
		this.configurationType = configurationType;
	}

	/** Copies every setting of the other policy; the category maps are shared afterwards. */
	public void copyFrom(IncidentDeletionPolicy other) {
		setConfigurationType(other.getConfigurationType());
		setNotifyWhenIncidentsNearDeletion(other.notifyWhenIncidentsNearDeletion);
		setSelectedCategoryForProtection(other.getSelectedCategoryForProtection());
		setIncidentRetentionLongPeriod(other.getIncidentRetentionLongPeriod());
		setIncidentCategorySpecificDeletionProtections(other.getIncidentCategorySpecificDeletionProtections());
		setIncidentCategoryDefaultDeletionProtections(other.getIncidentCategoryDefaultDeletionProtections());
		setIncidentRetentionPeriod(other.getIncidentRetentionPeriod());
	}

	/** Never null; a policy stored without a type never deletes. */
	public ConfigurationType getConfigurationType() {
		return configurationType == null ? ConfigurationType.never_delete : configurationType;
	}

	public void setConfigurationType(ConfigurationType configurationType) {
		this.configurationType = configurationType;
	}

	public void setNotifyWhenIncidentsNearDeletion(boolean notifyWhenIncidentsNearDeletion) {
		this.notifyWhenIncidentsNearDeletion = notifyWhenIncidentsNearDeletion;
	}

	public String getSelectedCategoryForProtection() {
		return selectedCategoryForProtection;
	}

	public void setSelectedCategoryForProtection(String selectedCategoryForProtection) {
		this.selectedCategoryForProtection = selectedCategoryForProtection == null ? "" : selectedCategoryForProtection.trim();
	}

	public Duration getIncidentRetentionLongPeriod() {
		return incidentRetentionLongPeriod;
	}

	public void setIncidentRetentionLongPeriod(Duration incidentRetentionLongPeriod) {
		this.incidentRetentionLongPeriod = incidentRetentionLongPeriod;
	}

	/** Never null. */
	public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> getIncidentCategorySpecificDeletionProtections() {
		if (incidentCategorySpecificDeletionProtections == null)
			incidentCategorySpecificDeletionProtections = new LinkedHashMap<>();
		return incidentCategorySpecificDeletionProtections;
	}

	/**
	 * Sets the restrictions by category; when no category is selected yet, the first field of
	 * the new map becomes the selected one.
	 */
	public void setIncidentCategorySpecificDeletionProtections(LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> protections) {
		this.incidentCategorySpecificDeletionProtections = protections;
		if ((selectedCategoryForProtection == null || selectedCategoryForProtection.isBlank()) && protections != null
				&& !protections.isEmpty()) {
			selectedCategoryForProtection = protections.keySet().iterator().next();
		}
	}

	/** Never null. */
	public Map<String, IncidentDeleteRestriction> getIncidentCategoryDefaultDeletionProtections() {
		if (incidentCategoryDefaultDeletionProtections == null)
			incidentCategoryDefaultDeletionProtections = new HashMap<>();
		return incidentCategoryDefaultDeletionProtections;
	}

	public void setIncidentCategoryDefaultDeletionProtections(Map<String, IncidentDeleteRestriction> protections) {
		this.incidentCategoryDefaultDeletionProtections = protections;
	}

	/** The retention used with {@link ConfigurationType#delete_after_time}. */
	public IncidentDeleteRestriction getIncidentRetentionPeriod() {
		return incidentRetentionPeriod;
	}

	public void setIncidentRetentionPeriod(IncidentDeleteRestriction incidentRetentionPeriod) {
		this.incidentRetentionPeriod = incidentRetentionPeriod;
	}

	/** A readable description of the policy, for the audit log. */
	public String getSummary() {
		StringBuilder sb = new StringBuilder("For incidents:");
		switch (getConfigurationType()) {
			case never_delete -> sb.append("\n\tNever auto delete.");
			case delete_after_time -> {
				IncidentDeleteRestriction period = incidentRetentionPeriod;
				if (period == null || period.retentionPeriod == null)
					sb.append("\n\tNever auto delete.");
				else
					sb.append("%n\tAuto delete %s %s.".formatted(DateUtil.durationToString(period.retentionPeriod),
							period.getRestrictionType().asString()));
			}
			case protect_by_category -> {
				sb.append("%n\tAuto delete unless, for the custom field %s:".formatted(selectedCategoryForProtection));
				LinkedList<String> restrictions = new LinkedList<>();
				Map<String, IncidentDeleteRestriction> protections = Optional
						.ofNullable(getIncidentCategorySpecificDeletionProtections().get(selectedCategoryForProtection))
						.orElse(Collections.emptyMap());
				protections.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
						.map(e -> "%n\t\tIt has the value %s, and it is less than %s %s".formatted(e.getKey(),
								DateUtil.durationToString(e.getValue().retentionPeriod), e.getValue().getRestrictionType().asString()))
						.forEach(restrictions::add);
				IncidentDeleteRestriction defaultProtection = getIncidentCategoryDefaultDeletionProtections().get(selectedCategoryForProtection);
				if (defaultProtection != null)
					restrictions.add("%n\t\tIt has a blank value, and it is less than %s %s".formatted(
							DateUtil.durationToString(defaultProtection.retentionPeriod), defaultProtection.getRestrictionType().asString()));
				restrictions.add("\n\t\tIt has an unknown/unrecognised value");
				sb.append(String.join("\n\t\tOR", restrictions));
			}
			case advanced_config -> sb.append("\n\tAuto delete by the auto delete field of each incident.");
		}
		if (notifyWhenIncidentsNearDeletion)
			sb.append("\n\tUsers are told when their incidents are near deletion.");
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IncidentDeletionPolicy that))
			return false;
		return getConfigurationType() == that.getConfigurationType()
				&& notifyWhenIncidentsNearDeletion == that.notifyWhenIncidentsNearDeletion
				&& Objects.equals(selectedCategoryForProtection, that.selectedCategoryForProtection)
				&& Objects.equals(incidentRetentionLongPeriod, that.incidentRetentionLongPeriod)
				&& Objects.equals(getIncidentCategorySpecificDeletionProtections(), that.getIncidentCategorySpecificDeletionProtections())
				&& Objects.equals(getIncidentCategoryDefaultDeletionProtections(), that.getIncidentCategoryDefaultDeletionProtections())
				&& Objects.equals(incidentRetentionPeriod, that.incidentRetentionPeriod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getConfigurationType(), notifyWhenIncidentsNearDeletion, selectedCategoryForProtection,
				incidentRetentionLongPeriod, incidentRetentionPeriod);
	}

	@Override
	public String toString() {
		return "IncidentDeletionPolicy{configurationType=" + configurationType
				+ ", notifyWhenIncidentsNearDeletion=" + notifyWhenIncidentsNearDeletion
				+ ", selectedCategoryForProtection='" + selectedCategoryForProtection + '\''
				+ ", incidentRetentionLongPeriod=" + incidentRetentionLongPeriod
				+ ", incidentCategorySpecificDeletionProtections=" + incidentCategorySpecificDeletionProtections
				+ ", incidentCategoryDefaultDeletionProtections=" + incidentCategoryDefaultDeletionProtections
				+ ", incidentRetentionPeriod=" + incidentRetentionPeriod + '}';
	}
}
