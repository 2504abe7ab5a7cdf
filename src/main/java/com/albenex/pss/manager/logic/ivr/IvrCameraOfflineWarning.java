/*
 * Defines the high-level warning raised when an IVR camera channel goes offline, under the
 * IVR_CAMERA_OFFLINE code. The channel name is its only state and is the message argument for both
 * the localized title and the description.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.monitor.AbstractWarning;
import com.albenex.pss.manager.model.monitor.Warning;

import java.util.Collections;
import java.util.List;

public class IvrCameraOfflineWarning extends AbstractWarning
{
    private static final long serialVersionUID = 142957061082623225L;
    private final String channelName;

    public IvrCameraOfflineWarning(String channelName)
    {
        super(Warning.WarningCode.IVR_CAMERA_OFFLINE, Warning.WarningLevel.HIGH);
        this.channelName = channelName;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle()
    {
        return UiBundle.Key.IvrCameraOfflineWarningTitle.addArgs(channelName);
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription()
    {
        return UiBundle.Key.IvrCameraOfflineWarningDescription.addArgs(channelName);
    }

    @Override
    public List<String> getSuggestions()
    {
        // Returns a single fixed English suggestion, not taken from the UI bundle.
        return Collections.singletonList("Ensure camera is connected");
    }
}
