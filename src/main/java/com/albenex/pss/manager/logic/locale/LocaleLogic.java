package com.albenex.pss.manager.logic.locale;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.Objects;

/**
 * Keeps the UI bundle's language packs in step with the database and detaches help files that are
 * deleted from their file space.
 */
public class LocaleLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public LocaleLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Hands every stored language pack to the UI bundle again; runs in the caller's context, so a
     * change made in it is seen.
     */
    public void refreshCachedLocales() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            UiBundle.setLanguagePacks(ctxt.db.languagePacks.findAll());
            ctxt.commit();
        }
    }

    /**
     * Called when a help file attachment has been deleted: the language packs that pointed at it no
     * longer have a help file.
     */
    public void helpFileDeleted(AttachedFile attachedFile) {
        boolean changed = false;
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            for (LanguagePack lp : ctxt.db.languagePacks.findAll()) {
                AttachedFile helpFile = lp.getHelpFile();
                if (helpFile != null && Objects.equals(helpFile.getId(), attachedFile.getId())) {
                    LOG.info("Help file of locale %s deleted", lp.getLocaleCode());
                    lp.setHelpFile(null);
                    ctxt.db.languagePacks.save(lp);
                    changed = true;
                }
            }
            if (changed) {
                UiBundle.setLanguagePacks(ctxt.db.languagePacks.findAll());
            }
            ctxt.commit();
        }
    }
}
