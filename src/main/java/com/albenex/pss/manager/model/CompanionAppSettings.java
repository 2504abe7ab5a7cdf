/*
 * Companion app and device settings that Hibernate stores as JSON through the nested user type.
 * Each non-null value read from the database goes through upgrade, which fills in a zero device
 * interval and a missing auth mode. getDefault builds a fresh set of defaults, toJson writes the
 * fields with a default Gson, and equals compares all four settings.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.google.gson.Gson;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;

public class CompanionAppSettings implements Serializable {

    public static enum CompanionAppAuthMode {
        CLIENT_CERTIFICATE,
        PROXIMITY
    }

    public static class CompanionAppSettingsUserType extends JsonUserType<CompanionAppSettings> {

        public CompanionAppSettingsUserType() {
            super(CompanionAppSettings.class);
        }

        @Override
        public CompanionAppSettings nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner)
                throws HibernateException, SQLException {
            // The parent user type does the JSON read. Only a non-null result is upgraded, so a
            // null column stays null.
            CompanionAppSettings result = super.nullSafeGet(rs, position, session, owner);
            if (result != null) {
                result.upgrade();
            }
            return result;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * 24 * 3600 = 86400 seconds.
     */
    public static final int SECS_PER_DAY = 24 * 3600;

    // How often to have companion apps poll servers for data.
    public double companionAppUpdateInterval;

    /**
     * A stored value of 0 is replaced during upgrade by a value derived from
     * companionAppUpdateInterval.
     */
    public double deviceUpdateInterval;

    // Whether to enable SSL connections for companion apps to manager.
    public boolean companionAppUseSsl;

    public CompanionAppAuthMode companionAppAuthMode;

    // Fills in fields missing from settings stored by older versions.
    private void upgrade() {
        if (deviceUpdateInterval == 0) {
            // The app interval is capped at 28: an app interval of 60 gives 28, and 10 gives 10.
            deviceUpdateInterval = Math.min(companionAppUpdateInterval, 28.0);
        }
        if (companionAppAuthMode == null) {
            companionAppAuthMode = CompanionAppAuthMode.CLIENT_CERTIFICATE;
        }
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CompanionAppSettings other = (CompanionAppSettings) obj;
        return (companionAppUpdateInterval == other.companionAppUpdateInterval)
                && (deviceUpdateInterval == other.deviceUpdateInterval)
                && (companionAppUseSsl == other.companionAppUseSsl) && (companionAppAuthMode == other.companionAppAuthMode);
    }

    /**
     * Each call returns a new instance, so a caller can change it without touching anyone else's
     * copy.
     */
    public static CompanionAppSettings getDefault() {
        CompanionAppSettings result = new CompanionAppSettings();
        result.companionAppUpdateInterval = 28.0;
        result.deviceUpdateInterval = 28.0;
        result.companionAppUseSsl = false;
        result.companionAppAuthMode = CompanionAppAuthMode.CLIENT_CERTIFICATE;
        return result;
    }

    public String toJson() {
        // A default Gson writes the instance fields; static fields such as SECS_PER_DAY are left
        // out.
        return new Gson().toJson(this);
    }
}
