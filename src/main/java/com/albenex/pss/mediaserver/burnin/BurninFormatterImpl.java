/*
 * Turns burn-in metadata into display text, keeping only those fields whose timecode element is in
 * the requested list. Fields and separators interleave: separator 0 leads the text, and separator
 * i+1 follows field i. Each field is mapped to a timecode element, and a per-element separator
 * formatter decides the text emitted for fields that are kept and for those dropped.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapper;
import com.albenex.pss.util.StringUtil;

import java.util.List;

public class BurninFormatterImpl implements BurninFormatter {
	private final TimecodeTrackElementMapper timecodeTrackElementMapper;
	private final BurninFieldSeparatorFormatterFactory fieldSeparatorFormatterFactory;

	public BurninFormatterImpl(final TimecodeTrackElementMapper timecodeTrackElementMapper, final BurninFieldSeparatorFormatterFactory fieldSeparatorFormatterFactory) {
		this.timecodeTrackElementMapper = timecodeTrackElementMapper;
		this.fieldSeparatorFormatterFactory = fieldSeparatorFormatterFactory;
	}
	
	@Override
	public String format(BurninMetadata metadata, List<TimecodeTrackElementType> elements) {
		// A null element list, or metadata with no fields, yields the raw value unchanged.
		if (elements == null) {
			return metadata.value();
		}
		
		var fields = metadata.fields();
		if (fields.isEmpty()) {
			return metadata.value();
		}
		var separators = metadata.separators();
		var sb = new StringBuilder();
		if (!separators.isEmpty()) {			
			sb.append(separators.get(0));
		}
		// j runs one ahead of i to pick the separator after field i; a missing separator becomes
		// "".
		for (int i = 0, j = 1; i < fields.size(); i++, j++) {
			var field = fields.get(i);
			var separator = j < separators.size() ? separators.get(j) : "";
			var timecodeTrackElement = timecodeTrackElementMapper.map(field.name());
			// A field that maps to no element is dropped together with its separator.
			if (timecodeTrackElement != null) {
				var fieldSeparatorFormatter = fieldSeparatorFormatterFactory.create(timecodeTrackElement);
				if (elements.contains(timecodeTrackElement)) {
					formatMapped(field, separator, fieldSeparatorFormatter,sb);
				} else {
					// Example: fields [a, b] both map to element E, and E is not requested. Field
					// a emits nothing because the next field has the same element, and only b
					// writes formatUnmapped text, so a dropped element contributes one separator
					// rather than two.
					formatUnmapped(i < fields.size() - 1 ? fields.get(i+1) : null, separator, timecodeTrackElement, fieldSeparatorFormatter, sb);
				}
			}
		}
		// strip trims whitespace left at either end by separators or dropped fields.
		return sb.toString().strip();
	}
	
	private static void formatMapped(BurninField field, String separator, BurninFieldSeparatorFormatter fieldSeparatorFormatter, StringBuilder sb) {
		if (StringUtil.isNotEmpty(field.value())) {
			sb.append(field.value());
		}
		sb.append(fieldSeparatorFormatter.formatMapped(field.value(),separator));
	}
	
	private void formatUnmapped(BurninField nextField, String separator, TimecodeTrackElementType timecodeTrackElement, 
			BurninFieldSeparatorFormatter fieldSeparatorFormatter, StringBuilder sb) {		
		if (nextField != null && timecodeTrackElementMapper.map(nextField.name()) == timecodeTrackElement){
			return;
		}

		sb.append(fieldSeparatorFormatter.formatUnmapped(separator));
	}
}
