/*
 * Reports a notification service problem, identified by warning code and service name. Title and
 * description are held raw, as a key and a plain string, and turned into formatted messages on
 * each getter call. Both can be replaced without affecting equality.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Map;

public class NotificationWarning extends AbstractWarning implements SystemWarning {

    private static final long  serialVersionUID = -3078814941099296663L;
 
    private String serviceName;
    private Key            title;
    private String description;

    public NotificationWarning(WarningCode warningCode, String serviceName, Key title, String description) {
        super(warningCode);
        this.title = title;
        this.description = description;
        this.serviceName = serviceName;
    }

    @Override
    public int hashCode() {
        // Hash and equals both use the code and service name. Calling setServiceName on a warning
        // held in a hash-based set or map leaves it stored under its old hash.
        return ObjectUtil.hashCode(getWarningCode(), getServiceName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotificationWarning
                && ObjectUtil.areEqual(((NotificationWarning) o).getWarningCode(), this.getWarningCode())
                && StringUtil.areEqual(((NotificationWarning) o).getServiceName(), this.getServiceName());
    }

    @Override
    public MessageFormatArgs getDescription() {
        // The raw text is wrapped as the single argument of the notification description key on
        // each call, so setDescription takes effect on the next call.
        return Key.NotificationWarningDescription.addArgs(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public MessageFormatArgs getTitle() {
        return title.noArgs();
    }

    public void setTitle(Key title) {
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
        this.serviceName = serviceName;
    }
    
    @Override
    public WarningSemanticKey getSemanticKey() {
        // Map.of rejects a null value with NullPointerException, so the service name must be set
        // before the key is built.
        return WarningSemanticKey.with(getWarningCode(), this,
                Map.of("serviceName", serviceName));
    }
}
