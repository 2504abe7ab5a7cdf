package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Legacy OAuth2 provisioning: the user's groups are read from the group claim of the access token,
 * and the realm's group mappings give the roles (each mapped group's roles, plus the default
 * roles) and the supervisions. A group mapped with the supervisor flag makes the user supervise
 * the local group of the same name.
 * <p>
 * The role objects are looked up once per mapping update (updateRoleMappings); unknown or deleted
 * role ids are left out.
 */
public class Oauth2LegacyProvider {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final OAuth2Settings oauthSettings;
    private volatile Map<String, Set<PssRole>> groupRoleMappings = Collections.emptyMap();
    private volatile Set<PssRole> defaultRoles = Collections.emptySet();

    public Oauth2LegacyProvider(Logic logic, OAuth2Settings oauthSettings) {
        this.logic = logic;
        this.oauthSettings = oauthSettings;
    }

    /**
     * Puts the groups named in the access token's group claim into the credentials, keyed by the
     * group name. Without a group claim setting or claim the credentials get no groups.
     */
    public void populateCredentials(AuthenticateCredentials credentials, String accessToken) throws ParseException {
        Map<String, GroupRole> groups = new LinkedHashMap<>();
        if (oauthSettings.groupClaim != null && accessToken != null) {
            JWTClaimsSet claims = JWTParser.parse(accessToken).getJWTClaimsSet();
            List<String> names = claims.getStringListClaim(oauthSettings.groupClaim);
            if (names != null) {
                for (String name : names) {
                    groups.put(name, new GroupRole(name));
                }
            }
        }
        credentials.setGroupRoles(groups);
    }

    /** The default roles, plus the roles mapped to each of the groups. */
    public Set<PssRole> buildRoles(Map<String, GroupRole> groupRoles) {
        Map<String, Set<PssRole>> mappings = groupRoleMappings;
        Set<PssRole> roles = new HashSet<>(defaultRoles);
        if (groupRoles != null) {
            for (String group : groupRoles.keySet()) {
                Set<PssRole> mapped = mappings.get(group);
                if (mapped != null) {
                    roles.addAll(mapped);
                }
            }
        }
        return roles;
    }

    /** The local groups of the credentials' groups that are mapped with the supervisor flag. */
    public Set<PssUserOrGroup> buildSupervisions(AuthenticateCredentials credentials) {
        Set<PssUserOrGroup> result = new HashSet<>();
        if (oauthSettings.groupMappings == null) {
            return result;
        }
        for (String group : credentials.getGroupRoles().keySet()) {
            OAuth2Settings.OAuth2MappedGroups mapping = oauthSettings.groupMappings.get(group);
            if (mapping != null && mapping.supervisor) {
                PssUserOrGroup supervised = logic.userAndGroupLogic().findPssGroup(group, false);
                if (supervised != null) {
                    result.add(supervised);
                } else {
                    LOG.warn("OAuth2 supervisor group %s has no local group", group);
                }
            }
        }
        return result;
    }

    /** Looks the mapped and default role ids up again (after roles or the settings changed). */
    public void updateRoleMappings() {
        Map<String, Set<PssRole>> mappings = new HashMap<>();
        if (oauthSettings.groupMappings != null) {
            for (Map.Entry<String, OAuth2Settings.OAuth2MappedGroups> e : oauthSettings.groupMappings.entrySet()) {
                mappings.put(e.getKey(), lookUpRoles(e.getValue() != null ? e.getValue().roles : null));
            }
        }
        groupRoleMappings = mappings;
        defaultRoles = lookUpRoles(oauthSettings.defaultRoles);
    }

    private Set<PssRole> lookUpRoles(List<Long> ids) {
        Set<PssRole> roles = new HashSet<>();
        if (ids != null) {
            for (Long id : ids) {
                PssRole role = id != null ? logic.roleLogic().getPssRole(id, false) : null;
                if (role != null) {
                    roles.add(role);
                }
            }
        }
        return roles;
    }
}
