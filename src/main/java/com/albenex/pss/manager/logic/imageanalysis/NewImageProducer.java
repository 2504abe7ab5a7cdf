/*
 * Feeds image scans into the shared blocking queue, handing each insertion to an executor task so
 * that produced itself never waits on a full queue. Scans in PROCESSING state, and any scan given
 * while stopped, are ignored. stop also makes insert tasks that are still pending give up.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NewImageProducer {

    private final BlockingQueue<ImageScan> jobs;
    private final ExecutorService executorService;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final boolean debug;
    private static final Log LOG = Log.makeLog();

    public NewImageProducer(
            BlockingQueue<ImageScan> jobs,
            ExecutorService executorService,
            boolean debug
    ) {
        this.jobs = jobs;
        this.executorService = executorService;
        // The flag is true from construction, so produced works before start is ever called.
        this.running.set(true);
        this.debug = debug;
    }

    private void debugLog(String msg, Object... params) {
        if (debug) {
            LOG.info(msg, params);
        }
    }

    void produced(ImageScan image) {
        if (
                running.get()
                && !image.getImageScanState().equals(ImageScan.ImageScanState.PROCESSING)
        ) {
            executorService.submit(() -> {
                addToQueue(image);
            });
        }
    }

    private void addToQueue(ImageScan image) {
        boolean submitted = false;
        // Offers with a 500 ms wait until the queue accepts the scan; a scan still waiting when
        // stop is called is dropped.
        while (running.get() && !submitted) {
            try {
                submitted = jobs.offer(image, 500L, TimeUnit.MILLISECONDS);
                if (submitted) {
                    debugLog("Produced task %s:%s - queue has %s jobs now...%s", image.getId(), image.stateSummary(),
                            jobs.size(), jobs.stream().map(i -> i.getId() + "::" + i.stateSummary()).toList());
                }
            } catch (Exception e) {
                // Errors are logged, and the offer is retried only while the producer is still
                // running.
                LOG.error(e, "!! Error during insert of image %s !!", running.get() ? "- will retry" : "");
            }
        }
    }

    void start() {
        running.set(true);
    }

    void stop() {
        running.set(false);
    }

    boolean isRunning() {
        return running.get();
    }

}
