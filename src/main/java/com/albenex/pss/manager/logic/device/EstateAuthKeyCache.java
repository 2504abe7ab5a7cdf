package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.Hibernate;

/**
 * This class caches authorisation keys used to authenticate devices, to
 * avoid a potentially large number of calls to the KMS.
 *
 * The cache is populated at start-up, and updated every time there is
 * a call to fetch a key, so that we retain on-demand fetching of values,
 * but cache the results to save future effort.
 *
 * Because we're dealing with background processing at start-up, we rely on
 * two (potentially) separate scheduled executors: initMainExecutor is used
 * to handle the database calls, while initKmsExecutor is used to query the KMS.
 */
public class EstateAuthKeyCache implements CertificateLogic.PrivateKeyFetcher {

    private static final Log LOG = Log.makeLog();

    /**
     * Tasks that fetch certificates from the database, and assign
     * sets of them to initKmsExecutor tasks, run in this executor. 
     */
    private final ScheduledExecutorService initMainExecutor;

    /**
     * Tasks that (for a given certificate) decrypt its key
     * and place it in the cache.
     */
    private final ScheduledExecutorService initKmsExecutor;

    private final Logic logic;

    private final Cache<Long, byte[]> certificateIdToDecryptedKeyCache;

    private final int maxDbBatchSize;
    private final int maxKmsBatchSize;
    private final int kmsBatchWaitSeconds;
    private final int kmsBatchTimeoutSeconds;

    /**
     * Starts background population immediately, so the returned cache may still be filling; get()
     * fetches on demand meanwhile.
     */
    static EstateAuthKeyCache create(ScheduledExecutorService initMainExecutor, ScheduledExecutorService initKmsExecutor, Logic logic) {

        EstateAuthKeyCache estateAuthKeyCache = new EstateAuthKeyCache(initMainExecutor, initKmsExecutor, logic);
        estateAuthKeyCache.start();

        return estateAuthKeyCache;
    }

    private EstateAuthKeyCache(ScheduledExecutorService initMainExecutor, ScheduledExecutorService initKmsExecutor, Logic logic) {

        // Executors are not null-checked here; start() dereferences initMainExecutor at once.
        Objects.requireNonNull(logic, "logic is required");
        this.logic = logic;

        InitSettings initSettings = logic.getInitSettings();
        this.maxDbBatchSize = initSettings.getEstateAuthCacheDbBatchSize();
        this.maxKmsBatchSize = initSettings.getEstateAuthCacheDecryptBatchSize();
        this.kmsBatchWaitSeconds = initSettings.getEstateAuthCacheDecryptBatchWaitSeconds();
        this.kmsBatchTimeoutSeconds = initSettings.getEstateAuthCacheDecryptBatchTimeoutSeconds();

        this.certificateIdToDecryptedKeyCache = buildCache(initSettings);

        this.initMainExecutor = initMainExecutor;
        this.initKmsExecutor = initKmsExecutor;
    }

    /**
     * Starts handling to populate the cache.
     *
     * This is done by starting a background task which will query the database for
     * certificates, and submitting additional tasks to the initKmsExecutor (these
     * will decrypt the key associated with the certificate, and place it into
     * the cache).
     */
    public void start() {

        initMainExecutor.execute(this::initialise);
    }

    /**
     * Stop any cache initialisation running as a background task, shutting down
     * both executors.
     */
    public void shutdown() {
        initMainExecutor.shutdown();
        initKmsExecutor.shutdown();
    }

    /**
     * Fetch the private key for a given certificate.
     *
     * First the cache is checked, and if the key is stored there it is returned
     * immediately. Otherwise the key is decrypted, the cache is updated, and the
     * result is returned.
     *
     * If the private key cannot be fetched then various exceptions may be thrown:
     *
     * @param certificate preloaded certificate
     * @param key not used; the key is taken from the certificate
     * @return non-null key
     * @throws KeyInvalidException if the key is invalid
     * @throws EncryptionKeyException if the key encryptor cannot provide a key
     *         for decrypting the key being fetched.
     * @throws DecryptionFailureException if decryption fails
     */
    @Override
    public byte[] get(StoredCertificate certificate, StoredPrivateKey key) throws KeyInvalidException,
            EncryptionKeyException, DecryptionFailureException {

        Objects.requireNonNull(certificate, "certificate must be non null");

        try {
            if (LOG.doTrace()) {
                LOG.trace("Retrieving key for certificate '%s'", getLoggingStrForCert(certificate));
            }
            // On a miss the loader decrypts and stores the key; Guava wraps checked exceptions
            // from the loader in ExecutionException.
            return certificateIdToDecryptedKeyCache.get(certificate.getId(), () -> {
                if (LOG.doTrace()) {
                    LOG.trace("Key for certificate '%s' not cached, fetching it...", getLoggingStrForCert(certificate));
                }
                return decryptKey(certificate);
            });
        } catch (ExecutionException e) {
            // Always unpack to return exceptions we're concerned with
            Throwable cause = e.getCause();
            if (cause instanceof KeyInvalidException) {
                throw (KeyInvalidException)cause;
            }
            if (cause instanceof DecryptionFailureException) {
                throw (DecryptionFailureException)cause;
            }
            if (cause instanceof EncryptionKeyException) {
                throw (EncryptionKeyException)cause;
            }
            throw new DecryptionFailureException("Unexpected error while decrypting key", cause);
        }
    }

    /**
     * Helper method to tidy up the creation of a (possibly) verbose piece of text
     * for logging.
     */
    private String getLoggingStrForCert(StoredCertificate certificate) {

        StringBuilder builder = new StringBuilder();
        builder.append(certificate.getId());

        PssUserOrGroup user = certificate.getUser();
        if (user != null) {
            builder.append("( user ");
            // Avoids triggering a lazy load of the user, which could fail outside a Hibernate
            // session.
            if (Hibernate.isInitialized(user)) {
                builder.append(user.getUsername());
            } else {
                builder.append("unknown, uninitialised");
            }
            builder.append(" )");
        }

        List<StoredCertificateType> typeNames =
                certificate.getTypes().stream().map(StoredCertificateTypeMapping::getCertificateType).toList();
        builder.append(" types: ").append(StringUtil.cList(typeNames));

        return builder.toString();
    }

    /**
     * Initialises and returns a cache from the user-provided configuration settings.
     *
     * Entries expire after the configured time without access, and the maximum size
     * of the cache may optionally be specified.
     */
    private static Cache<Long, byte[]> buildCache(InitSettings initSettings) {

        // The expiry setting is in minutes; a null max size leaves the cache unbounded by count.
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(initSettings.getEstateAuthCacheExpiryMinutes()));
        Integer maxSize = initSettings.getEstateAuthCacheMaxSize();
        if (maxSize != null) {
            cacheBuilder.maximumSize(maxSize);
        }

        return cacheBuilder.build();
    }

    /**
     * Start the cache initialisation sequence: fetch a batch of certificates from the
     * database, then populate the cache from each database batch in turn.
     */
    private void initialise() {

        // The offset advances by the batch's row count, so paging assumes the valid certificate
        // set does not shift during initialisation.
        int offset = 0;
        boolean keepGoing = true;

        while (keepGoing && !initMainExecutor.isShutdown()) {

            List<StoredCertificate> certificates = getCertificateDbBatch(offset);

            // "certificates" is emptied while it is processed, so obtain its size
            // contribution to offset here.
            int certificatesSize = certificates.size();

            // An empty batch ends the loop; a batch shorter than maxDbBatchSize still triggers one
            // more query.
            keepGoing = !certificates.isEmpty();
            offset += certificatesSize;

            LOG.trace("Processing batch of size %s (%s total)", certificatesSize, offset);
            // This call runs until the batch is empty, blocking between KMS batches, so database
            // batches are processed one at a time.
            handleDbBatch(certificates);
        }

        // The count is certificates processed, including ones whose decryption failed and were not
        // stored.
        LOG.info("Estate key cache initialisation complete, storing %s keys", offset);
    }

    /**
     * Given a list of certificates from the database, handle processing them
     */
    private void handleDbBatch(List<StoredCertificate> batch) {
        DbBatchInitialiser dbBatchInitialiser = new DbBatchInitialiser(batch);
        dbBatchInitialiser.processItems();
    }

    /**
     * Class to handle populating the cache with a batch of certificates fetched from the
     * database.
     */
    private class DbBatchInitialiser {

        final List<StoredCertificate> batch;

        DbBatchInitialiser(List<StoredCertificate> dbBatch) {
            batch = dbBatch;
        }

        /**
         * Fetch the keys for each of the certificates in this batch,
         * storing them in the certificateIdToDecryptedKeyCache cache.
         */
        public void processItems() {
            try {
                // Relies on handleKmsBatch clearing the sublist view, which removes those items
                // from batch; without that this loop would never end.
                while (!batch.isEmpty()) {
                    int kmsBatchSize = Math.min(maxKmsBatchSize, batch.size());
                    // subList is a view, so clearing it removes the same elements from the backing
                    // batch list.
                    List<StoredCertificate> kmsBatch = batch.subList(0, kmsBatchSize);
                    handleKmsBatch(kmsBatch);
                }
            } catch (Throwable t) {
                // Log the error and move on. The get() call will re-attempt the
                // key fetch if necessary.
                LOG.error(t, "Unexpected failure initialising estate auth key cache batch");
            }

        }

        private void handleKmsBatch(List<StoredCertificate> batch) {
            final CountDownLatch kmsBatchLatch = new CountDownLatch(batch.size());

            for (final StoredCertificate certificate : batch) {
                initKmsExecutor.submit(() -> {
                    try {
                        decryptAndCacheKey(certificate);
                    } catch (RuntimeException e) {
                        LOG.error(e, "Unexpected failure caching estate auth key for certificate %s",
                                certificate.getId());
                    } finally {
                        // Counted down in finally so a failed task cannot leave the wait running
                        // until the timeout.
                        kmsBatchLatch.countDown();
                    }
                });
            }

            try {
                // On timeout, tasks still running keep going and may add keys after the next batch
                // starts.
                boolean completed = kmsBatchLatch.await(kmsBatchTimeoutSeconds, TimeUnit.SECONDS);
                if (!completed) {
                    LOG.warn("Timeout waiting for KMS batch to complete (size=%s, timeout=%s seconds)", batch.size(),
                            kmsBatchTimeoutSeconds);
                }
            } catch (InterruptedException e) {
                LOG.error(e, "Interrupted while processing KMS batch");
                // Restoring the interrupt flag also makes the following sleep throw at once.
                Thread.currentThread().interrupt();
            }
            // Must follow the wait, because clearing the view is what advances the outer loop.
            batch.clear();
            try {
                // Pauses between KMS batches to spread out decryption calls; seconds are converted
                // to milliseconds.
                Thread.sleep(kmsBatchWaitSeconds * 1000L);
            } catch (InterruptedException e) {
                LOG.error(e, "Interrupted while waiting to start next KMS batch");
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Given an estate auth server certificate, decrypt its key and add it to 
         * the cache. If we fail to decrypt then log the error and return silently.
         */
        private void decryptAndCacheKey(StoredCertificate certificate) {
            PssUserOrGroup user = certificate.getUser();

            // A certificate without a user throws here, and the exception escapes the catch below;
            // it still reaches the finally that counts the latch down.
            Objects.requireNonNull(user, "estate auth server certificates must have an associated operator");

            try {
                byte[] decryptedKey = decryptKey(certificate);
                certificateIdToDecryptedKeyCache.put(certificate.getId(), decryptedKey);
            } catch (KeyInvalidException | DecryptionFailureException | EncryptionKeyException e) {
                LOG.error(e, "Failed to decrypt estate auth key for '%s', skipping in cache",
                        user.getUsername());
            }
        }
    }

    private List<StoredCertificate> getCertificateDbBatch(int offset) {
        // A fresh read-only context per batch is closed before the certificates are decrypted, so
        // only already-loaded fields are safe to use afterwards.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.certificates
                .findValidWithKeyFrom(StoredCertificateType.COMPAPP_AUTH_SERVER_DEVICE,
                        offset, maxDbBatchSize);
        }
    }

    /**
     * Take the stored private key of a certificate, and decrypt it.
     */
    private byte[] decryptKey(StoredCertificate certificate) throws KeyInvalidException,
            DecryptionFailureException, EncryptionKeyException {

        StoredPrivateKey key = certificate.getPrivateKey();
        return logic.getKeyEncryptor().decryptBytes(
                key.getKeyId(), key.getScrambledPrivateKey());
    }

    /**
     * Create an EstateAuthKeyCache object, with default schedulers.
     */
    public static EstateAuthKeyCache create(Logic logic) {

        // Database work runs on one thread, so initialisation is sequential; KMS decryption uses
        // the configured thread count.
        var initMainExecutor = ThreadUtil.newSingleThreadScheduledExecutor(
                "estate-auth-key-cache-main", 0L, true, false);
        var initKmsExecutor = ThreadUtil.newFixedThreadPool(logic.getInitSettings().getEstateAuthCacheThreads(),
                "estate-auth-key-cache-kms", 0L, true, false, true);

        return create(initMainExecutor, initKmsExecutor, logic);
    }
}
