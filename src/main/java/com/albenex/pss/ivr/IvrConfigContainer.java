/*
 * Holds the platform, behaviour and id configurations. On construction it replaces each with the
 * result of merging the matching section of a JSON override string. applyInCarConfig can later
 * overwrite the id and the Wi-Fi settings. The getters return whatever object is current after
 * these steps.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.manager.logic.ivr.CCPatrolInCarConfig;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrIdConfigDto;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Resolves overrides for various IVR configurations.
 */
public class IvrConfigContainer {

    private static final Log LOG = Log.makeLog();
    private static final Gson GSON_FOR_LOGGING = MetadataGsonBuilder.createPrettyWebApiGson(false);

    private IvrPlatformConfigDto platformConfig;
    private IvrBehaviourConfigDto behaviour;
    private IvrIdConfigDto id;

    public IvrConfigContainer(IvrPlatformConfigDto platformConfig, IvrBehaviourConfigDto behaviour, IvrIdConfigDto id, String overrides) {
        this.platformConfig = platformConfig;
        this.behaviour = behaviour;
        this.id = id;
        // id must be non-null. The did is the name with spaces removed, e.g. "Unit 7" becomes
        // "Unit7". This runs before the overrides, so an id override can still replace it.
        if (id.did == null && id.name != null) id.did = id.name.replace(" ", "");
        applyOverrides(overrides);
    }

    public IvrPlatformConfigDto getPlatformConfig() {
        return platformConfig;
    }

    public IvrBehaviourConfigDto getBehaviour() {
        return behaviour;
    }

    public IvrIdConfigDto getId() {
        return id;
    }

    /**
     * Shape of the override JSON; each top-level key holds a partial section, and localInputs is
     * merged into the platform config.
     */
    public class IvrOverrideAdto {
        public JsonElement localInputs;
        public JsonElement behaviour;
        public JsonElement id;
    }

    /**
     * The id config is not logged.
     */
    public void logConfig() {
        logJson("platform", platformConfig);
        logJson("behaviour", behaviour);
    }

    /**
     * A given id sets both the name and the did, with spaces stripped from the did as in the
     * constructor. Wi-Fi configs are replaced as a whole, not merged.
     */
    public void applyInCarConfig(CCPatrolInCarConfig ccPatrolInCarConfig) {
        if (ccPatrolInCarConfig.id != null) {
            this.id.name = ccPatrolInCarConfig.id;
            this.id.did = ccPatrolInCarConfig.id.replace(" ", "");
        }
        if (ccPatrolInCarConfig.wifiConfigs != null) this.platformConfig.wifiConfigs = ccPatrolInCarConfig.wifiConfigs;
    }

    public void applyOverrides(String overrides) {
        // A null or empty override string leaves all configs untouched.
        if (StringUtil.isEmpty(overrides)) return;
        try {
            Gson gson = MetadataGsonBuilder.createSimpleGson();
            IvrOverrideAdto overrideAdto = gson.fromJson(overrides, IvrOverrideAdto.class);
            // An absent section leaves its config as it was.
            if (overrideAdto.localInputs != null) this.platformConfig = JsonElementUtil.applyOverrides(platformConfig, overrideAdto.localInputs, IvrPlatformConfigDto.class, MetadataGsonBuilder.createSimpleGson());
            if (overrideAdto.behaviour != null) this.behaviour = JsonElementUtil.applyOverrides(behaviour, overrideAdto.behaviour, IvrBehaviourConfigDto.class, MetadataGsonBuilder.createSimpleGson());
            if (overrideAdto.id != null) this.id = JsonElementUtil.applyOverrides(id, overrideAdto.id, IvrIdConfigDto.class, MetadataGsonBuilder.createSimpleGson());
        } catch (Throwable t) {
            LOG.error(t, "failed to apply IVR overrides: %s", overrides);
        }
    }

    private static void logJson(String prefix, Object jsonElement) {
        LOG.info("%s: %s", prefix, JsonElementUtil.toString(GSON_FOR_LOGGING, jsonElement));
    }
}
