package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.List;

/**
 * The device keys: the shareable keys that devices can be paired with (one of them the default),
 * and this basestation's own key. Keys are stored in the database; changes are audited and reported
 * to listeners.
 */
public class ShareableKeyLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public ShareableKeyLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * At start up, within the start up context: adds the built-in key if it is not there yet and,
     * outside production mode, makes the first shareable key the default.
     */
    public void initialiseKeysInContext(boolean productionMode, PssHibernateThreadContext context) {
        Key key = Key.demo(logic.getInitSettings());
        if (context.db.keys.findShareable(key.getFingerprint()) == null) {
            LOG.info("Adding new built-in key \"%s\".", key.getDescription());
            context.db.keys.save(key);
        }
        if (!productionMode) {
            List<Key> keys = context.db.keys.findAllShareable(false);
            if (!keys.isEmpty()) {
                logic.getSettings().get().setDefaultShareableKey(keys.get(0));
            }
        }
    }

    public List<Key> getShareableKeys(boolean sort) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.keys.findAllShareable(sort);
        }
    }

    /**
     * The shareable keys; with forUpdate they are read in a writable context (joining the caller's)
     * so that the caller can change them.
     */
    public List<Key> findAllShareable(boolean sort, boolean forUpdate) {
        if (!forUpdate) {
            return getShareableKeys(sort);
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            List<Key> keys = ctxt.db.keys.findAllShareable(sort);
            ctxt.commit();
            return keys;
        }
    }

    /** The shareable key with the fingerprint, or null. */
    public Key getShareableKey(String fingerprint) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.keys.findShareable(fingerprint);
        }
    }

    public Key getDefaultShareableKey() {
        return logic.getSettings().get().getDefaultShareableKey();
    }

    /**
     * This basestation's own key: the stored key that is not shareable.
     */
    public Key getBasestationKey() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (Key key : ctxt.db.keys.findAll()) {
                if (!key.isShareable()) {
                    return key;
                }
            }
        }
        LOG.warn("No basestation key is stored");
        return null;
    }

    public void addKey(Key key, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.keys.save(key);
            ctxt.commit();
        }
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_KEY_IMPORT, key.getDescription());
        fireKeysUpdated();
    }

    public void updateShareableKeyDescription(Key key, String description) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            key.setDescription(description);
            ctxt.db.keys.save(key);
            ctxt.commit();
        }
        fireKeysUpdated();
    }

    /**
     * Makes the key (or, with null, no key) the default one.
     */
    public void setDefaultShareableKey(Key key, AuditSession auditSession) {
        logic.settingsLogic().updateSettings(settings -> settings.setDefaultShareableKey(key), auditSession);
        fireKeysUpdated();
    }

    public void deleteShareableKey(Key key, AuditSession auditSession) {
        Key defaultKey = getDefaultShareableKey();
        if (defaultKey != null && defaultKey.getFingerprint().equals(key.getFingerprint())) {
            logic.settingsLogic().updateSettings(settings -> settings.setDefaultShareableKey(null), auditSession);
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.keys.delete(key);
            ctxt.commit();
        }
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_KEY_DELETE, key.getDescription());
        fireKeysUpdated();
    }

    private void fireKeysUpdated() {
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.shareableKeysUpdated = true;
        logic.fireConfigurationChanged(changes);
    }
}
