/*
 * A HIGH-level monitor warning for IVR recordings that stopped abnormally, with code
 * IVR_RECORDING_ERROR. The stop reason picks the title, description and suggestions: OUT_OF_SPACE
 * gets space-specific bundle keys and an upload suggestion, and every other reason gets the
 * generic error keys and no suggestions. Equality and hashing use only the warning code, so two
 * warnings with different reasons are still equal.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.ivr.recorder.AbnormalRecordingStopReason;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.List;

/**
 * Warning on IVR recording stopped due to an error
 */
public class IvrRecordingErrorWarning extends AbstractWarning {
    private static final long serialVersionUID = 6046290635309043270L;

    private final AbnormalRecordingStopReason error;

    public IvrRecordingErrorWarning(AbnormalRecordingStopReason error) {
        super(Warning.WarningCode.IVR_RECORDING_ERROR, Warning.WarningLevel.HIGH);
        this.error = error;
    }

    public AbnormalRecordingStopReason getError() {
        return error;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        // Compared with ==, so a null reason falls through to the generic title.
        if (error == AbnormalRecordingStopReason.OUT_OF_SPACE) {
            return UiBundle.Key.IvrRecordingErrorWarningSpaceTitle.noArgs();
        } else {
            return UiBundle.Key.IvrRecordingErrorWarningErrorTitle.noArgs();
        }
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        if (error == AbnormalRecordingStopReason.OUT_OF_SPACE) {
            return UiBundle.Key.IvrRecordingErrorWarningSpaceDescription.noArgs();
        } else {
            return UiBundle.Key.IvrRecordingErrorWarningErrorDescription.noArgs();
        }
    }

    @Override
    public List<String> getSuggestions() {
        switch(error) {
            case OUT_OF_SPACE:
                // When PssOptionalFeature.hasCcPatrol() is true the target is the IVR brand name;
                // otherwise it is the manager brand name.
                String uploadTo = PssOptionalFeature.hasCcPatrol() ? Brand.getIvrName() : Brand.getManagerName();
                return Collections.singletonList("Upload recordings to " +  uploadTo);
            default:
                // Other reasons return null rather than an empty list, so callers must handle
                // null.
                return null;
        }
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getWarningCode());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IvrRecordingErrorWarning && ObjectUtil.areEqual(((IvrRecordingErrorWarning)o).getWarningCode(), getWarningCode());
    }
}
