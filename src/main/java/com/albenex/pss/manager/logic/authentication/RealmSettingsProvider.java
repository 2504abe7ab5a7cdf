package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.util.StringUtil;

/**
 * Looks up the authentication realms configured in the settings, read afresh on each call so that
 * a changed realm configuration applies at once.
 */
public class RealmSettingsProvider {

    private final Logic logic;

    public RealmSettingsProvider(Logic logic) {
        this.logic = logic;
    }

    /**
     * The enabled realm with this identifier and auth type, or null when there is none (unknown
     * identifier, disabled realm or another auth type alike).
     */
    public RealmSettings findEnabledRealm(String realmId, RealmSettings.RealmAuthType authType) {
        RealmsSettings realmsSettings = logic.getSettings().getRealmsSettings();
        if (realmId == null || realmsSettings == null || realmsSettings.realmsSettings == null) {
            return null;
        }
        return realmsSettings.realmsSettings.stream()
                .filter(rs -> rs.enabled && rs.authType == authType && StringUtil.areEqual(rs.identifier, realmId))
                .findFirst()
                .orElse(null);
    }
}
