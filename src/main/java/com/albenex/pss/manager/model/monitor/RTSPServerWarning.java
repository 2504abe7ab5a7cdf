/*
 * Reports a problem with a named RTSP server service under a warning code chosen by the caller.
 * Title and description are passed in already formatted and returned unchanged, and setters may
 * replace them. Identity rests only on the warning code and service name.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Map;

public class RTSPServerWarning extends AbstractWarning implements SystemWarning {

    private static final long    serialVersionUID = -6497043800459229139L;

    private String serviceName;
    private MessageFormatArgs                title;
    private MessageFormatArgs                description;

    public RTSPServerWarning(WarningCode warningCode, String serviceName, MessageFormatArgs title,
            MessageFormatArgs description) {
        super(warningCode);
        this.title = title;
        this.description = description;
        this.serviceName = serviceName;
    }

    @Override
    public int hashCode() {
        // Code and service name are the only inputs to both hash and equals, so two warnings for
        // the same service and code are equal even when their text differs.
        return ObjectUtil.hashCode(getWarningCode(), getServiceName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RTSPServerWarning
                && ObjectUtil.areEqual(((RTSPServerWarning) o).getWarningCode(), this.getWarningCode())
                && StringUtil.areEqual(((RTSPServerWarning) o).getServiceName(), this.getServiceName());
    }

    @Override
    public MessageFormatArgs getDescription() {
        return description;
    }

    public void setDescription(MessageFormatArgs description) {
        this.description = description;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title;
    }

    public void setTitle(MessageFormatArgs title) {
        // Replacing the title does not affect equals or hash, unlike setServiceName, which changes
        // both.
        this.title = title;
    }

    @SuppressWarnings("serial")
    @Override
    public List<String> getSuggestions() {
        return CollectionUtil.list(
                "Settings file contain errors.",
                "Check there is network connectivity to the server.",
                "Restart the service to try again.");
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        // Changing the name while this warning sits in a hash-based collection moves its hash away
        // from where it was stored.
        this.serviceName = serviceName;
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        // The service name must be non-null, since Map.of throws NullPointerException on null
        // values.
        return WarningSemanticKey.with(getWarningCode(), this,
                Map.of("serviceName", serviceName));
    }
}
