package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collections;
import java.util.List;

/**
 * Startup warning that the database configuration does not match the database connected to,
 * such as a connection string naming another database than the server reports.
 */
public class DatabaseConfigurationWarning extends AbstractWarning {
    private static final long serialVersionUID = 1L;

    private final UiBundle.MessageFormatArgs description;

    private DatabaseConfigurationWarning(UiBundle.MessageFormatArgs description) {
        super(Warning.WarningCode.GENERAL);
        this.description = description;
    }

    /**
     * The connection string names configuredDbName, but the server reports connectedDbName.
     */
    public static Warning connectionStringWarning(String configuredDbName, String connectedDbName) {
        return new DatabaseConfigurationWarning(
                UiBundle.Key.DatabaseConfigurationWarningConnectionString.addArgs(configuredDbName, connectedDbName));
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return UiBundle.Key.DatabaseConfigurationWarningTitle.noArgs();
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return description;
    }

    @Override
    public List<String> getSuggestions() {
        return Collections.singletonList("Check the database name in the database connection string");
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(description);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseConfigurationWarning
                && ObjectUtil.areEqual(((DatabaseConfigurationWarning) o).description, description);
    }
}
