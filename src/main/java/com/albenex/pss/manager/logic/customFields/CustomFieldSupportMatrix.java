/*
 * Answers whether a custom field value type may be used in a family. MEDIA rejects only
 * COMPUTED_AUTO_DELETE, and PLAYBACK_REASON rejects COMPUTED, COMPUTED_AUTO_DELETE and URL.
 * RECORDING_REVIEW allows only TEXT, ENUMERATION and TAG_LIST, and every other family allows every
 * type.
 */
package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;

public class CustomFieldSupportMatrix {
	private final CustomFieldFamily family;

	public CustomFieldSupportMatrix(CustomFieldFamily family) {
		this.family = family;
	}

	public boolean isSupported(CustomField.CustomFieldValueType valueType) {
		boolean supported;
		switch (family) {
		case MEDIA:
			supported = isSupportedMediaValueType(valueType);
			break;
		case PLAYBACK_REASON:
			supported = isSupportedPlaybackReasonValueType(valueType);
			break;
		case RECORDING_REVIEW:
			supported = isSupportedRecordingReviewValueType(valueType);
			break;
		default:
			supported = true;
		}
		return supported;
	}


	private boolean isSupportedMediaValueType(CustomField.CustomFieldValueType valueType) {
		if (valueType == CustomField.CustomFieldValueType.COMPUTED_AUTO_DELETE)
			return false;
		else
			return true;
	}

	private boolean isSupportedPlaybackReasonValueType(CustomField.CustomFieldValueType valueType) {
		boolean supported;
		switch(valueType) {
		case COMPUTED:
		case COMPUTED_AUTO_DELETE:
		case URL:
			supported = false;
			break;
		default:
			supported = true;
		}
		return supported;
	}

	/**
	 * An allow-list rather than a deny-list: any value type not named here is unsupported.
	 */
	private boolean isSupportedRecordingReviewValueType(CustomField.CustomFieldValueType valueType) {
		boolean supported;
		switch (valueType) {
			case TEXT:
			case ENUMERATION:
			case TAG_LIST:
				supported = true;
				break;
			default:
				supported = false;
		}
		return supported;
	}
}
