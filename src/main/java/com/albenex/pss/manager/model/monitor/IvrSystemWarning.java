/*
 * A monitor warning for failed IVR configuration, created with code IVR_CONFIG_FAIL and the
 * superclass's default level. Its title is a fixed bundle key, and the error text passed to the
 * constructor becomes the argument of the description.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;

import java.util.Arrays;
import java.util.List;

/**
 * Warning on IVR configuration failed
 */
public class IvrSystemWarning extends AbstractWarning {
    private static final long serialVersionUID = 5248655114619021157L;
    
    private final String error;

    public IvrSystemWarning(String error) {
        super(Warning.WarningCode.IVR_CONFIG_FAIL);
        this.error = error;
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return UiBundle.Key.IvrSystemWarningTitle.noArgs();
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        // The raw error string is passed as a message-format argument, so the bundle text decides
        // where it appears.
        return UiBundle.Key.IvrSystemWarningDescription.addArgs(error);
    }

    @Override
    public List<String> getSuggestions() {
        return Arrays.asList("Fix the in-vehicle recorder configuration");
    }
}
