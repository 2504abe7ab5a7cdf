/*
 * Hands out 2048-bit RSA key pairs that a background daemon thread generates ahead of demand. The
 * producer fills a bounded queue of four pairs and blocks while it is full. getKeyPair starts the
 * producer on first use through intialise, then takes pairs from the queue, rechecking the
 * producer's state between timed waits. shutdown stops, joins and clears the producer, after which
 * a later getKeyPair starts a fresh one.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.util.Log;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class RSAKeyFactory
{
    public static final Log LOG = Log.makeLog();

    /**
     * Initial capacity of the writer in getPrivateKeyChars. CharArrayWriter grows beyond it if the
     * PEM text is longer.
     */
    public static final int PEM_PRIVATE_KEY_LENGTH = 1675;

    public static final int PEM_PUBLIC_KEY_LENGTH = 395;

    /**
     * Null until intialise runs, and null again after shutdown. getKeyPair reads it outside the
     * lock and copies it into a local first.
     */
    private static Producer producer;

    public static class RsaKeyPair
    {
        private final PrivateKey privateKey;
        private final PublicKey publicKey;

        public RsaKeyPair(final PrivateKey privateKey, final PublicKey publicKey)
        {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public PrivateKey getPrivateKey()
        {
            return this.privateKey;
        }

        public PublicKey getPublicKey()
        {
            return this.publicKey;
        }

        /**
         * Closing the PEM writer in the try-with-resources flushes its buffered text into the
         * CharArrayWriter before the array is taken. An IOException becomes an Error.
         */
        public char[] getPrivateKeyChars()
        {
            final CharArrayWriter pemPrivateKeyOs = new CharArrayWriter(PEM_PRIVATE_KEY_LENGTH);
            try (final JcaPEMWriter pemPrivateKeyWriter = new JcaPEMWriter(pemPrivateKeyOs))
            {
                pemPrivateKeyWriter.writeObject(this.privateKey);
            }
            catch (final IOException e)
            {
                throw new Error(e);
            }
            return pemPrivateKeyOs.toCharArray();
        }
    }

    /**
     * At most four pre-generated pairs wait here. Generation pauses while the queue is full and
     * resumes as pairs are taken.
     */
    private final static ArrayBlockingQueue<RsaKeyPair> queue = new ArrayBlockingQueue<>(4);

    /**
     * Synchronised, like shutdown, so concurrent first calls start only one producer.
     */
    public static synchronized void intialise()
    {
        if (producer == null)
        {
            producer = new Producer();
            producer.start();
        }
    }

    public static RsaKeyPair getKeyPair() throws InterruptedException
    {
        while (true)
        {
            // Working on a local copy means a concurrent shutdown that clears the field cannot
            // cause a null dereference partway through the loop.
            Producer current = producer;
            if (current == null)
            {
                intialise();
                current = producer;
            }

            if (current == null || current.isShutdown())
            {
                throw new ShutDownInProgress();
            }

            // A timed poll makes the loop recheck the producer about every two seconds, so a
            // producer that has died or been shut down ends the wait with ShutDownInProgress
            // instead of blocking forever.
            final RsaKeyPair keyPair = queue.poll(2, TimeUnit.SECONDS);

            if (keyPair != null)
            {
                return keyPair;
            }
        }
    }

    public static void shutdown()
    {
        synchronized (RSAKeyFactory.class)
        {
            if (producer != null)
            {
                try
                {
                    // The interrupt unblocks a put on a full queue, and join then waits for the
                    // loop to finish. The field is cleared on both paths, and the interrupt flag
                    // is restored if the join itself is interrupted.
                    producer.shutdown();
                    producer.join();
                    producer = null;
                }
                catch (final InterruptedException e)
                {
                    LOG.error(e, "Error shutting down RSA key factory thread");
                    producer = null;
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static class Producer extends Thread
    {
        private static final KeyPairGenerator rsaKeyPairGenerator;

        /**
         * Runs once, when Producer is first loaded, after the security providers are set up. A
         * missing RSA algorithm becomes an Error at the first Producer construction.
         */
        static
        {
            try
            {
                SecurityUtil.setupProviders();

                rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
                rsaKeyPairGenerator.initialize(2048);
            }
            catch (final NoSuchAlgorithmException e)
            {
                throw new Error(e);
            }
        }

        private volatile boolean shutdown;

        public Producer()
        {
            super("rsa-key-pair-producer");
            // As a daemon thread, the producer does not keep the JVM running.
            setDaemon(true);
        }

        @Override
        public void run()
        {
            try
            {
                loop();
            }
            catch (final Throwable e)
            {
                LOG.error(e, "Unexpected RSA key-pair generator error");
            }
            finally
            {
                // The producer is marked shut down however the loop ends, so callers waiting in
                // getKeyPair throw instead of polling forever.
                this.shutdown = true;
            }
        }

        private void loop()
        {
            while (!this.shutdown)
            {
                final KeyPair keyPair = rsaKeyPairGenerator.generateKeyPair();
                final PrivateKey privateKey = keyPair.getPrivate();
                final PublicKey publicKey = keyPair.getPublic();

                try
                {
                    // put blocks while the queue is full. An interrupt arriving after shutdown
                    // just lets the while condition end the loop, while any other interrupt
                    // escapes as an Error that run logs.
                    queue.put(new RsaKeyPair(privateKey, publicKey));
                }
                catch (final InterruptedException e)
                {
                    if (!this.shutdown)
                    {
                        throw new Error(e);
                    }
                }
            }
        }

        public void shutdown()
        {
            this.shutdown = true;
            interrupt();
        }

        public boolean isShutdown()
        {
            return this.shutdown;
        }
    }
}
