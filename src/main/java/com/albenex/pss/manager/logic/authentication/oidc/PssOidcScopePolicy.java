/*
 * Answers the OIDC protocol layer's questions about a subject and a client by reading current PSS
 * state on every call, with nothing cached. Each public method opens its own read-only context.
 * eligibleSubject finds the user by OIDC UUID, rejects disabled or locked accounts, and reuses the
 * login policy's non-elevated subject for the provider permission check. allowedScopes then tests
 * each enabled client scope against that same subject.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissionCategory;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.oidc.OidcScopePolicy;
import com.albenex.pss.oidc.configuration.OidcClient;
import com.albenex.pss.oidc.configuration.OidcScope;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Computes account eligibility, released scopes and audience from the
 * current PSS permissions and client configuration.
 */
@Component
public class PssOidcScopePolicy implements OidcScopePolicy
{
    private final Logic logic;
    private final PssOidcLoginPolicy loginPolicy;

    public PssOidcScopePolicy(Logic logic, PssOidcLoginPolicy loginPolicy)
    {
        this.logic = logic;
        this.loginPolicy = loginPolicy;
    }

    /** True when the subject maps to an enabled, unlocked user permitted to use the provider. */
    @Override
    public boolean isAccountEnabled(String subjectId)
    {
        // A subject id the helper cannot map to a UUID is treated as an ineligible account without
        // touching the database.
        final UUID oidcUuid = PssOidcIdentifiers.oidcUuid(subjectId);
        if(oidcUuid == null)
        {
            return false;
        }

        try(final PssHibernateThreadContext context = logic.getReadOnlyContext())
        {
            return eligibleSubject(context, oidcUuid) != null;
        }
    }

    /**
     * Returns "openid" plus every enabled client scope whose permissions the
     * user currently holds in full.
     */
    @Override
    public Set<String> allowedScopes(String subjectId, String clientId)
    {
        final UUID oidcUuid = PssOidcIdentifiers.oidcUuid(subjectId);
        // Any failure, whether a bad subject, a blank or unknown client, a disabled client or an
        // ineligible user, returns an empty set, not just "openid".
        if(oidcUuid == null || clientId == null || clientId.isBlank())
        {
            return Set.of();
        }

        try(final PssHibernateThreadContext context = logic.getReadOnlyContext())
        {
            final OidcClient client = context.db.oidcClients.findByClientId(clientId);
            if(client == null || !client.getEnabled())
            {
                return Set.of();
            }
            final var subject = eligibleSubject(context, oidcUuid);
            if(subject == null)
            {
                return Set.of();
            }

            final Set<String> allowed = new LinkedHashSet<>();
            allowed.add("openid");
            for(final OidcScope scope : client.getScopes())
            {
                // The isEmpty check is needed because allMatch is true on an empty stream; without
                // it a scope with no permissions would be released to every eligible user. A scope
                // needing permissions 3 and 7 is released only if hasPermission passes for both.
                if(scope.getEnabled()
                        && !scope.getPermissionIds().isEmpty()
                        && scope.getPermissionIds().stream().allMatch(id -> hasPermission(subject, id)))
                {
                    allowed.add(scope.getName());
                }
            }
            // Returns an unmodifiable copy; Set.copyOf does not keep the insertion order the
            // LinkedHashSet had.
            return Set.copyOf(allowed);
        }
    }

    /** Returns the audience configured for an enabled client. */
    @Override
    public String audience(String clientId)
    {
        if(clientId == null || clientId.isBlank())
        {
            return null;
        }

        try(final PssHibernateThreadContext context = logic.getReadOnlyContext())
        {
            final OidcClient client = context.db.oidcClients.findByClientId(clientId);
            // Missing and disabled clients both give null, as does a blank client id above.
            return client != null && client.getEnabled() ? client.getAudience() : null;
        }
    }

    private PssSubject eligibleSubject(
            PssHibernateThreadContext context,
            UUID oidcUuid)
    {
        final PssUserOrGroup user =
                context.db.pssUsersAndGroups.findByOidcUuid(oidcUuid);
        // Unlike PssOidcLoginPolicy.validate, this also rejects users whose stats show them
        // locked.
        if(user == null
                || !user.isUser()
                || !user.isEnabled()
                || context.db.pssUserStats.get(user).isLocked())
        {
            return null;
        }

        final var subject = loginPolicy.getNonElevatedSubject(user);
        return logic.havePermission(subject, PssPermission.LOGIN_OIDC_PROVIDER)
                ? subject
                : null;
    }

    private boolean hasPermission(PssSubject subject, Integer id)
    {
        // A null id gives null without calling fromDbOrdinal, and the first condition below turns
        // any null permission into false.
        final PssPermission permission = id == null ? null : PssPermission.fromDbOrdinal(id);
        // Unknown ids and removed, internal or agent-special permissions never grant a scope.
        return permission != null
                && permission.getCategory() != PssPermissionCategory.REMOVED
                && permission.getCategory() != PssPermissionCategory.INTERNAL
                && permission.getCategory() != PssPermissionCategory.AGENT_SPECIAL
                && logic.havePermission(subject, permission);
    }
}
