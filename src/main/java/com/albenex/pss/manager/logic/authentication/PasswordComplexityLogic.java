package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.util.Log;

import java.util.List;

/**
 * The password rules: a primary set, and an alternate set for users whose roles require the
 * alternate password rules. Both are rows in the database; this class reads them, saves them and
 * picks the set that applies to a subject.
 */
public class PasswordComplexityLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    private PasswordComplexityLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public static PasswordComplexityLogic create(Logic logic, PssServerListenerSet listeners) {
        return new PasswordComplexityLogic(logic, listeners);
    }

    /**
     * The stored primary (alternate false) or alternate rules.
     */
    public PasswordComplexity readComplexityFromDb(boolean alternate) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.passwordComplexity.getPasswordComplexity(alternate);
        }
    }

    /**
     * True if the alternate rules are switched on, so roles can ask for them.
     */
    public boolean isAlternateComplexityAvailable() {
        PasswordComplexity alternate = readComplexityFromDb(true);
        return alternate != null && alternate.isEnabled();
    }

    /**
     * The rules for the subject: the alternate ones when they are switched on and one of the
     * subject's roles requires them, otherwise the primary ones.
     */
    public PasswordComplexity getPasswordComplexity(PssSubject subject) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            if (subject != null && !subject.getRoleIds().isEmpty()) {
                PasswordComplexity alternate = ctxt.db.passwordComplexity.getPasswordComplexity(true);
                if (alternate != null && alternate.isEnabled()) {
                    for (Long roleId : subject.getRoleIds()) {
                        PssRole role = ctxt.db.pssRoles.getNonDeletedById(roleId);
                        if (role != null && role.getRequiresAlternatePassword()) {
                            return alternate;
                        }
                    }
                }
            }
            return ctxt.db.passwordComplexity.getPasswordComplexity(false);
        }
    }

    /**
     * The rules of the subject's password, as texts in the bundle's language.
     */
    public List<String> getPasswordComplexityRules(UiBundle.Accessor bundle, PssSubject subject) {
        return getPasswordComplexity(subject).getRules(bundle);
    }

    /**
     * The given rule set as texts in the bundle's language (used when a login reports the rules
     * that the new password has to meet).
     */
    public List<String> getPasswordComplexityRules(UiBundle.Accessor bundle, PasswordComplexity complexity) {
        return complexity.getRules(bundle);
    }

    /**
     * Saves both rule sets (changed by the caller) and tells listeners once the caller's transaction committed.
     */
    public void updatePasswordComplexity(PasswordComplexity primary, PasswordComplexity alternate) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.passwordComplexity.save(primary);
            ctxt.db.passwordComplexity.save(alternate);
            ctxt.onCommit(this::fireChanged);
            ctxt.commit();
        }
    }

    /**
     * Applies rules replicated from the central manager.
     */
    public void importMetadata(PasswordComplexityConfigurationMetadata metadata) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (boolean alternate : new boolean[] {false, true}) {
                PasswordComplexityConfigurationMetadata.PasswordComplexityMetadata m = metadata.getMetadata(alternate);
                PasswordComplexity c = ctxt.db.passwordComplexity.getPasswordComplexity(alternate);
                if (m == null || c == null) {
                    LOG.warn("No %s password complexity to import", alternate ? "alternate" : "primary");
                    continue;
                }
                m.updateEntity(c);
                ctxt.db.passwordComplexity.save(c);
            }
            ctxt.onCommit(this::fireChanged);
            ctxt.commit();
        }
    }

    private void fireChanged() {
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.passwordComplexityUpdated = true;
        logic.fireConfigurationChanged(changes);
    }
}
