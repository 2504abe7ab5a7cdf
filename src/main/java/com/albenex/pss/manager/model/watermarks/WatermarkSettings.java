/*
 * Holds the watermark on/off flag with its configuration stored as JSON text, converting to and
 * from WatermarkProfileConfig through JsonUtil on each get or set. Equality and hashing use the
 * flag and the raw JSON string, so the same configuration serialized differently counts as
 * unequal. The nested type passes this class to JsonUserType.
 */
package com.albenex.pss.manager.model.watermarks;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.util.JsonUtil;

import java.io.Serializable;
import java.util.Objects;

public class WatermarkSettings implements Serializable {
    private static final long serialVersionUID = -8547462117634758502L;

    public boolean enabled;

    @AuditField(asJSON = true)
    public String configuration;

    /**
     * Copies both fields into a new instance; the configuration String itself is shared, which is
     * harmless since Strings are immutable.
     */
    public static WatermarkSettings of(WatermarkSettings watermarkSettings){
        return of(watermarkSettings.enabled, watermarkSettings.configuration);
    }

    public static WatermarkSettings of(boolean enabled, String configuration) {
        WatermarkSettings settings = new WatermarkSettings();
        settings.enabled = enabled;
        settings.configuration = configuration;
        return settings;
    }

    /**
     * Parses the stored text anew on each call, so changing the returned object does not change
     * these settings until setConfiguration is called.
     */
    public WatermarkProfileConfig getParsedConfiguration(){
        return JsonUtil.deserialize(configuration, WatermarkProfileConfig.class);
    }

    public void setConfiguration(WatermarkProfileConfig config){
        this.configuration = JsonUtil.serialize(config);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WatermarkSettings that = (WatermarkSettings) o;
        // Compares the JSON text, not the parsed configurations.
        return enabled == that.enabled &&
                Objects.equals(configuration, that.configuration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, configuration);
    }

    @Override
    public String toString() {
        return String.format("WatermarkSettings{ enabled:%s, configuration:'%s' }", enabled, configuration);
    }

    public static class WatermarkSettingsUserType extends JsonUserType<WatermarkSettings> {

        public WatermarkSettingsUserType(){
            super(WatermarkSettings.class);
        }
    }
}
