package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server side of the companion (mobile) app: the one-shot ids an app is provisioned with, the
 * operator name hash the app and the camera share, and the API key the app uses to fetch
 * configuration updates from the device server.
 */
public class CompanionAppLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /** The name of the API key companion apps use for configuration updates. */
    private static final String COMPANION_APP_API_KEY_NAME = "companion-app";

    /** How long a one-shot provisioning id stays valid. */
    private static final Duration ONE_SHOT_ID_LIFETIME = Duration.ofMinutes(10);

    private static final int ONE_SHOT_ID_BYTES = 24;

    /** The operator and audit session a one-shot provisioning id was issued for. */
    public static class OneShotProvisioningData {
        public final PssUserOrGroup operator;
        public final AuditSession auditSession;
        final Instant expires;

        OneShotProvisioningData(PssUserOrGroup operator, AuditSession auditSession, Instant expires) {
            this.operator = operator;
            this.auditSession = auditSession;
            this.expires = expires;
        }
    }

    private final Map<String, OneShotProvisioningData> oneShotIds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private CompanionAppLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public static CompanionAppLogic create(Logic logic, PssServerListenerSet listeners) {
        return new CompanionAppLogic(logic, listeners);
    }

    /**
     * Issues an id that provisions one app for the operator; it can be used once, within its
     * lifetime.
     */
    public String createOneShotId(PssUserOrGroup operator, AuditSession auditSession) {
        byte[] bytes = new byte[ONE_SHOT_ID_BYTES];
        random.nextBytes(bytes);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        synchronized (oneShotIds) {
            removeExpiredOneShotIds();
            oneShotIds.put(id, new OneShotProvisioningData(operator, auditSession, DateUtil.getInstant().plus(ONE_SHOT_ID_LIFETIME)));
        }
        return id;
    }

    /**
     * The operator and session the id was issued for, or null for an unknown or expired id. The
     * id is used up by this call.
     */
    public OneShotProvisioningData resolveOneShotId(String id) {
        if (id == null) {
            return null;
        }
        synchronized (oneShotIds) {
            removeExpiredOneShotIds();
            OneShotProvisioningData data = oneShotIds.remove(id);
            if (data == null) {
                LOG.info("Unknown or expired companion app provisioning id");
            }
            return data;
        }
    }

    private void removeExpiredOneShotIds() {
        Instant now = DateUtil.getInstant();
        oneShotIds.values().removeIf(d -> !d.expires.isAfter(now));
    }

    /** The SHA-1 of the operator's lowercased user name, as the camera computes it. */
    public byte[] getOperatorNameHash(PssUserOrGroup operator) {
        return CompanionAppHelper.getOperatorNameHash(operator.getUsername());
    }

    /**
     * The API key companion apps authenticate configuration updates with (role MOBILE_APP); it is
     * created when there is none and create is set, otherwise null is returned.
     */
    public ApiKey getApiKeyForCompanionApp(PssUserOrGroup operator, boolean create) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (create) {
                ApiKey key = ctxt.db.apiKeys.findOrCreateByApiRole(COMPANION_APP_API_KEY_NAME, ApiKeyRole.MOBILE_APP);
                ctxt.commit();
                return key;
            }
            List<ApiKey> keys = ctxt.db.apiKeys.filterByApiRole(ApiKeyRole.MOBILE_APP);
            return keys.isEmpty() ? null : keys.get(0);
        }
    }
}
