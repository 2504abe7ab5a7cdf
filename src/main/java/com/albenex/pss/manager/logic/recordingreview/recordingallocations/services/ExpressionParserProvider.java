package com.albenex.pss.manager.logic.recordingreview.recordingallocations.services;

import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;

import java.util.function.Predicate;

import org.springframework.stereotype.Component;

/**
 * Component for providing a common process for parsing expressions and
 * making associated dependencies available.
 */
@Component
public class ExpressionParserProvider {

	private final CustomFieldsLogic customFieldsLogic;
	private final SettingsController settings;

	public ExpressionParserProvider(CustomFieldsLogic customFieldsLogic, SettingsController settings) {
		this.customFieldsLogic = customFieldsLogic;
		this.settings = settings;
	}

	/**
	 * Parses filter expression with {@link CustomFieldSet} for {@link CustomFieldFamily#RECORDING_REVIEW}.
	 * Returns null if no filter is given.
	 *
	 * @throws ExpressionException if filter cannot be parsed.
	 */
	public Expression tryParseAdvancedFilter(String advancedFilter, Predicate<CustomField> canRead) throws ExpressionException {
		// Only null short-circuits; an empty string is passed to the parser, which is why callers
		// check emptiness first.
		if (advancedFilter == null) {
			return null;
		}
		CustomFieldSet customFieldSet = customFieldsLogic.getFieldSet(CustomFieldFamily.RECORDING_REVIEW);
		// Parsing uses the server locale, not a user locale, so the same filter text parses
		// identically for every caller.
		CFLocale serverLocale = CFLocale.fromServerLocale(settings.getServerLocale());
		return ExpressionParser.parse(
			advancedFilter,
			customFieldSet,
			canRead,
			ExpressionParser.ProcessType.MEDIA_SEARCH,
			serverLocale
		);
	}
}
