/*
 * Command-line tool that always logs the local basestation's randomId and uuid from a read-only
 * context. Only when the one accepted flag is given does it replace those ids in a writable
 * context, commit, log the new values and tell the operator to restart the service. Any other
 * argument ends the process with status -1.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.sql.SQLException;

import javax.security.auth.login.LoginException;

public class ChangeBasestationId extends ManageWithDb {

    private static final String DO_IT_NOW_ARG = "--do-it-now";

    private static final Log LOG = Log.makeLog();

    /**
     * False makes the run report-only: the ids are logged and nothing is written.
     */
    private boolean apply;

    public ChangeBasestationId(boolean apply) throws SchemaUpgradeFailed, LoginException, SQLException, IOException, DatabaseConnectionException {
        this.apply = apply;
    }

    private void changeBasestationId() {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            Basestation basestation = ctxt.db.basestation.getLocal();
            // %08x prints randomId as eight zero-padded hex digits; for example, 255 is printed as
            // 0x000000ff.
            LOG.info("Existing local basestation: randomId=0x%08x uuid=%s", basestation.getRandomId(), basestation.getUuid());
        }

        if (!apply) {
            LOG.info("To change add %s to the command line", DO_IT_NOW_ARG);
            return;
        }

        // The change is committed before logging, so the printed ids are the stored ones.
        try (PssHibernateThreadContext ctxt = createContext()) {
            Basestation basestation = ctxt.db.basestation.changeLocalIds();
            ctxt.commit();
            LOG.info("New local basestation: randomId=0x%08x uuid=%s", basestation.getRandomId(), basestation.getUuid());
        }

        LOG.warn("Now restart the service");
    }

    public static void main(String[] args) {
        try {
            boolean apply = false;
            for (String arg: args) {
                if (arg.equals(DO_IT_NOW_ARG)) apply = true;
                else {
                    LOG.error("Unrecognised argument: %s", arg);
                    // Exits at the first unknown argument, before the tool and its database
                    // connection are constructed.
                    System.exit(-1);
                }
            }
            // Try-with-resources closes the tool even when the change throws.
            try (ChangeBasestationId app = new ChangeBasestationId(apply)) {
                app.changeBasestationId();
            }
        } catch (Throwable t) {
            // Also catches failures while constructing the tool, so every error ends with status
            // -1.
            LOG.error(t, "Unexpected error");
            System.exit(-1);
        }
    }
}
