/*
 * Reports a failed health check for a named service under a warning code chosen by the caller. The
 * formatted title and description are returned as given and can be swapped through setters without
 * changing identity. Hash, equals and the semantic key all rest on the pair of warning code and
 * service name.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Map;

public class SystemHealthCheckWarning extends AbstractWarning implements SystemWarning {
    
    private static final long serialVersionUID = 2200460482451363832L;
    
    private String serviceName;
    private MessageFormatArgs                title;
    private MessageFormatArgs                description;

    public SystemHealthCheckWarning(WarningCode warningCode, String serviceName, MessageFormatArgs title,
            MessageFormatArgs description) {
        super(warningCode);
        this.title = title;
        this.description = description;
        this.serviceName = serviceName;
    }

    @Override
    public int hashCode() {
        // Matches equals: warnings with the same code and service name share a hash whatever their
        // text. A new check result for the same service therefore compares equal to the old
        // warning.
        return ObjectUtil.hashCode(getWarningCode(), getServiceName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SystemHealthCheckWarning
                && ObjectUtil.areEqual(((SystemHealthCheckWarning) o).getWarningCode(), this.getWarningCode())
                && StringUtil.areEqual(((SystemHealthCheckWarning) o).getServiceName(), this.getServiceName());
    }

    @Override
    public MessageFormatArgs getDescription() {
        return description;
    }

    public void setDescription(MessageFormatArgs description) {
        // Description and title are outside equals and hash, so they can be changed while the
        // warning is stored in a set.
        this.description = description;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title;
    }

    public void setTitle(MessageFormatArgs title) {
        this.title = title;
    }

    @SuppressWarnings("serial")
    @Override
    public List<String> getSuggestions() {
        return CollectionUtil.list(
                "Fix the errors and re-run the health check in server controls or restart the server.",
                "Health check script may contain errors",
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
        // Service name feeds both hash and equals, so changing it on a stored warning leaves it
        // under its previous hash.
        this.serviceName = serviceName;
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        // A null service name makes Map.of throw NullPointerException.
        return WarningSemanticKey.with(getWarningCode(), this,
                Map.of("serviceName", serviceName));
    }

}
