/*
 * Holds the settings for automatic incident creation: an enabled flag, a whole-recording flag and
 * an expression string. The nested user type maps the object to and from a single JSON column, and
 * equals and hashCode compare all three fields, so two instances holding the same values are
 * equal.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class AutoIncidentCreationSettings implements Serializable
{
    private static final long serialVersionUID = -7014149671922364070L;

    /**
     * Hands the class literal to the JSON-backed base type, since the type argument alone is
     * erased at run time and the base needs the concrete class to build instances.
     */
    public static class AutoIncidentCreationSettingsUserType extends JsonUserType<AutoIncidentCreationSettings>
    {
        public AutoIncidentCreationSettingsUserType()
        {
            super(AutoIncidentCreationSettings.class);
        }
    }

    public boolean enabled;
    public boolean wholeRecording;

    public String autoIncidentCreationExpression;

    public AutoIncidentCreationSettings()
    {
    }

    /**
     * Field-by-field copy through the three-argument constructor; iacs must not be null or a
     * NullPointerException is thrown.
     */
    public AutoIncidentCreationSettings(AutoIncidentCreationSettings iacs)
    {
        this(iacs.enabled, iacs.wholeRecording, iacs.autoIncidentCreationExpression);
    }

    public AutoIncidentCreationSettings(boolean enabled, boolean wholeRecording, String autoIncidentCreationExpression)
    {
        this.enabled = enabled;
        this.wholeRecording = wholeRecording;
        this.autoIncidentCreationExpression = autoIncidentCreationExpression;
    }

    /**
     * The defaults use an empty expression rather than null, so a default instance equals another
     * default but not one whose expression is null.
     */
    public static AutoIncidentCreationSettings getDefault()
    {
        final AutoIncidentCreationSettings defaults = new AutoIncidentCreationSettings();

        defaults.enabled = false;
        defaults.wholeRecording = false;
        defaults.autoIncidentCreationExpression = "";

        return defaults;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to a plain instance, even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;
        AutoIncidentCreationSettings that = (AutoIncidentCreationSettings) o;
        return enabled == that.enabled &&
                wholeRecording == that.wholeRecording &&
                Objects.equals(autoIncidentCreationExpression, that.autoIncidentCreationExpression);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(enabled, wholeRecording, autoIncidentCreationExpression);
    }
}
