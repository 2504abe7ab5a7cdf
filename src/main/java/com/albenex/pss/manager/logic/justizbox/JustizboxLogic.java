package com.albenex.pss.manager.logic.justizbox;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The court evidence mailbox integration of the export profiles that send to it. It is always
 * built and initialised only when a visible export profile uses it; uploads run on a pool of at
 * most getJustizboxMaxConcurrentUploadJobs threads.
 *
 * testConfiguration checks what a profile holds for the connection: the token client certificate
 * (decrypted, unlocked with its password, and in its validity period) and, for the full test,
 * the mutual TLS trust store (decrypted, loaded, and holding at least one certificate). The
 * profile holds no address of the service, so the test does not connect (the endpoint comes with
 * the token).
 */
public class JustizboxLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    private ExecutorService uploadExecutor;

    public JustizboxLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** True if any visible export profile sends to the service. */
    public boolean isConfigured() {
        return !getExportProfiles().isEmpty();
    }

    public List<ExportProfile> getExportProfiles() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.JUSTIZBOX, true);
        }
    }

    public synchronized void initialise() {
        LOG.info("Initialising JustizboxLogic");
        getExecutor();
    }

    public synchronized ExecutorService getExecutor() {
        if (uploadExecutor == null) {
            ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("justizbox_upload", false);
            uploadExecutor = Executors.newFixedThreadPool(Math.max(1, getInitSettings().getJustizboxMaxConcurrentUploadJobs()),
                    new ThreadUtil.NamedThreadFactory(threadNamer, true, 0));
        }
        return uploadExecutor;
    }

    public synchronized void shutdown() {
        LOG.info("Shutting down JustizboxLogic");
        if (uploadExecutor != null) {
            uploadExecutor.shutdownNow();
            uploadExecutor = null;
        }
    }

    /**
     * @param fullTest false checks the token client certificate only; true checks the trust store
     *                 as well
     */
    public TestResponseAdto testConfiguration(ExportProfile profile, boolean fullTest) {
        ExportProfileJustizboxConfig config = profile == null ? null : profile.asJustizboxConfig();
        if (config == null) {
            return new TestResponseAdto(false, "No Justizbox configuration");
        }
        try {
            KeyEncryptor encryptor = getLogic().certificateLogic().getEncryptor();
            if (config.tokenMtlsEnabled) {
                if (StringUtil.isEmpty(config.tokenClientCertificate)) {
                    return new TestResponseAdto(false, "No token client certificate");
                }
                byte[] certBytes = StringUtil.base64toByteArray(encryptor.decrypt(config.tokenClientCertificate));
                String password = StringUtil.isEmpty(config.tokenClientCertPassword) ? "" : encryptor.decrypt(config.tokenClientCertPassword);
                VdsCertificate certificate = SSLUtil.unlockCertificate(certBytes, password.toCharArray(), false);
                if (certificate == null) {
                    return new TestResponseAdto(false, "Cannot unlock the token client certificate");
                }
                String validity = checkValidity(certBytes, password.toCharArray());
                if (validity != null) {
                    return new TestResponseAdto(false, validity);
                }
            }
            if (fullTest && config.tokenMtlsEnabled && config.mtlsTrustStoreEnabled) {
                if (StringUtil.isEmpty(config.mtlsTrustStore)) {
                    return new TestResponseAdto(false, "No trust store");
                }
                byte[] storeBytes = StringUtil.base64toByteArray(encryptor.decrypt(config.mtlsTrustStore));
                String password = StringUtil.isEmpty(config.mtlsTrustStorePassword) ? "" : encryptor.decrypt(config.mtlsTrustStorePassword);
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(storeBytes), password.toCharArray());
                if (store.size() == 0) {
                    return new TestResponseAdto(false, "The trust store holds no certificates");
                }
            }
            return new TestResponseAdto(true, null);
        } catch (Exception e) {
            LOG.warn("Justizbox configuration test failed for %s: %s", profile, e.getMessage());
            return new TestResponseAdto(false, e.getMessage());
        }
    }

    /** Null when every certificate of the key entries is in its validity period, else the problem. */
    private static String checkValidity(byte[] pkcs12, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), password);
        for (String alias : Collections.list(store.aliases())) {
            if (store.getCertificate(alias) instanceof X509Certificate x) {
                try {
                    x.checkValidity();
                } catch (Exception e) {
                    return "Certificate " + x.getSubjectX500Principal().getName() + " is not valid: " + e.getMessage();
                }
            }
        }
        return null;
    }
}
