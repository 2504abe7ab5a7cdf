package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for sorting out which conditional fields should be visible, and which are hidden.
 *
 * Visibility is determined by analysing the dependencies between fields and the current values for all of the other fields in the set.
 * The algorithm repeatedly scans the remaining candidate fields until no further changes are made to determine which ones should be made visible.
 *
 */
public class VisibleCustomFieldEvaluator {

	private enum CandidateSelectionState {
		SEARCHING,
		INCLUDE_AND_EXIT,
		EXIT_ONLY
	};

	private record VisibleAndCandidateFields(HashSet<CustomField> visible, HashSet<CustomField> candidates) {
	}

	/**
	 * Compute which fields are visible out of the <code>candidateList</code> of fields with given current <code>values</code>.
	 *
	 * Some of the fields in the <code>candidateList</code> will be unconditional, so they are guaranteed to be visible when returned.
	 * Other fields will have conditions associated with them, for which some of the <code>values</code> are
	 * used to determine whether that field should appear in the visible set.
	 *
	 * If a field is marked for deletion, then, regardless of any visibility conditions, it is considered visible
	 * only if it has a value in <code>values</code>.
	 *
	 * Since it is possible for the field values of one field to influence whether another field is visible, a field which when processed
	 * first was determined to be invisible, might need to change states, and become visible if the other field it was dependent upon is
	 * determined to be visible.
	 *
	 * @param candidateList The list of candidate fields, some of which are unconditional, and some which are conditional
	 * @param values The current values for all of the fields in the candidate list
	 * @return The list of computed visible candidate fields for the given values
	 */
	public List<CustomField> evaluate(Collection<CustomField> candidateList, Map<CustomField, Variant> values) {
		// Fields are only ever moved from candidates to visible, so each pass shrinks the
		// candidates or ends the loop. This bounds the passes by the number of candidates.
		var fields = new VisibleAndCandidateFields(new HashSet<>(), new HashSet<>(candidateList));
		boolean madeChanges = true;

		while (madeChanges) {
			madeChanges = false;

			Iterator<CustomField> it = fields.candidates().iterator();

			while (it.hasNext()) {
				CustomField candidate = it.next();
				// Each decision uses the visible set as it stands at that moment, so a field added
				// earlier in the same pass can already unlock later ones.
				CandidateSelectionState candidateSelectionState = processCandidate(candidate, values, fields.visible());

				if (candidateSelectionState == CandidateSelectionState.INCLUDE_AND_EXIT) {
					fields.visible().add(candidate);
				}

				// Candidates still searching stay in the set for the next pass, and whatever
				// remains once nothing changes is hidden.
				if (candidateSelectionState == CandidateSelectionState.INCLUDE_AND_EXIT || candidateSelectionState == CandidateSelectionState.EXIT_ONLY) {
					it.remove();
					madeChanges = true;
				}
			}
		}

		return new ArrayList<CustomField>(fields.visible());
	}

	private CandidateSelectionState processCandidate(CustomField candidate, Map<CustomField, Variant> values, Set<CustomField> visibleFields) {
		// A deleted field is settled at once: shown only when it has a key in values, even if that
		// value is null, and its conditions are ignored.
		if (candidate.isDeleted())
			return values.containsKey(candidate) ? CandidateSelectionState.INCLUDE_AND_EXIT : CandidateSelectionState.EXIT_ONLY;

		if (candidate.getConditionCount() == 0)
			return CandidateSelectionState.INCLUDE_AND_EXIT;

		if (checkConditions(candidate, visibleFields, values))
			return CandidateSelectionState.INCLUDE_AND_EXIT;

		return CandidateSelectionState.SEARCHING;
	}

	/**
	 * Process a candidate field that has visibility conditions attached to it.  An inner loop processes all of the conditions attached to <code>customField</code>,
	 * comparing the target value of the condition to the actual value of the field which is the subject of the condition (ie, the field named in the condition).
	 * As soon as any of the conditions is met, the routine returns <code>true</code>, thereby short-circuiting any further condition checks.
	 *
	 * @param customField The candidate field with visibility conditions attached to it
	 * @param visibleFields The fields that are currently visible; only conditions naming one of these fields are checked
	 * @param values The current values of the fields
	 * @return true if any of the conditions are met for this field
	 */
	private boolean checkConditions(CustomField customField, Set<CustomField> visibleFields, Map<CustomField, Variant> values) {
		for (CustomFieldCondition condition : customField.getConditions()) {
			CustomField conditionField = condition.getField();

			// Conditions naming a field that is not yet visible are skipped, so a hidden
			// controlling field can never make its dependent appear.
			if (visibleFields.contains(conditionField)) {
				Variant value = values.get(conditionField);

				if (conditionField.areEqual(condition.getValue(), value)) {
					return true;
				}
			}
		}

		return false;
	}
}
