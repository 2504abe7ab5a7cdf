/*
 * Turns completed downloads and finished site exports whose names look like captured photos into
 * persisted image scans, then drives them through a producer and consumer that share one queue and
 * one worker pool. startup() must run before scans can be queued: it restarts the pools, starts
 * the processor factory, builds and starts the consumer and then the producer, and requeues
 * unfinished scans found in the database. After each processing step the updated scan is stored;
 * failed scans are re-read and requeued after failureRetryDelay, and other scans go straight back
 * through the producer. shutdown() stops everything in reverse and allows at most two seconds for
 * the consumer to finish.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.ImageAnalysisSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

public class NewImageScanHandler implements PssServerListener.DownloadListener, PssServerListener.VdsSiteListener{
    private static final Log LOG = Log.makeLog();

    /**
     * Case-insensitive match on the whole name: "pss_cam1.JPEG" is accepted, while "PSS_cam1.jpg"
     * and "img_PSS.jpeg" are not.
     */
    private static final Pattern jpegPattern = Pattern.compile("^PSS.*\\.jpeg$", Pattern.CASE_INSENSITIVE);

    /**
     * Formats in UTC as date, time, two fraction-of-second digits, a literal UTC, then the offset,
     * which is always +0000 in this zone.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
    	    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SS'UTC'Z")
    	                     .withZone(ZoneId.from(ZoneOffset.UTC));

    private final boolean debug;
    /**
     * Set by startup() and cleared by shutdown(), so a second startup() first tears down the
     * previous producer, consumer and pools.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
	private final Duration failureRetryDelay;
	private final ImageScanAuditLogger auditLogger;
	private final BlockingQueue<ImageScan> imagesQueue;
	private final ImageScanProcessor factory;
	private final ImageScanDbInterface dbAccessor;
	private final KeyEncryptor keyEncryptor;
	private final BiConsumer<VideoFile, Consumer<File>> fileProcessor;
	private final ImageScanStatusChecks checker;
	private ExecutorService executorService;
	private ScheduledExecutorService retryExecutorService;

	/**
	 * Both stay null until startup() creates them, and each startup() replaces them.
	 */
	private NewImageProducer producer;
    private NewImageConsumer consumer;

	NewImageScanHandler(boolean debug,
			Duration failureRetryDelay,
			ImageScanAuditLogger auditLogger,
			BlockingQueue<ImageScan> imagesQueue,
			ImageScanProcessor factory,
			ImageScanDbInterface dbAccessor,
			KeyEncryptor keyEncryptor,
			BiConsumer<VideoFile, Consumer<File>> fileProcessor,
			ImageScanStatusChecks checker,
			ExecutorService executorService) {
		this.debug = debug;
		this.failureRetryDelay = failureRetryDelay;
		this.auditLogger = auditLogger;
		this.imagesQueue = imagesQueue;
		this.factory = factory;
		this.dbAccessor = dbAccessor;
		this.keyEncryptor = keyEncryptor;
		this.fileProcessor = fileProcessor;
		this.checker = checker;
		this.executorService = executorService;
    	// The retry pool is owned by this handler; shutdown() stops it and the main pool with
    	// shutdownNow, and startup() creates a new one of each that was shut down.
    	this.retryExecutorService = Executors.newScheduledThreadPool(10);
	}

    private void debugLog(String msg, Object...params) {
    	if (debug) {
    		LOG.info(msg, params);
    	}
	}

	/**
	 * The locked temp file is handed to the callback only inside the try-with-resources, so it is
	 * closed as soon as the callback returns and must not be kept afterwards. On IOException the
	 * failure is logged and the callback is never called.
	 */
	static BiConsumer<VideoFile, Consumer<File>> defaultProcessor(Logic logic) {
		return (BiConsumer<VideoFile, Consumer<File>>)(src, processTheFile) -> {
			try (FileStoreTempAccess resource = logic.getLockedFileStoreFile(src).getTempAccess()) {
				File lockedFile = resource.getLocalFile();
				processTheFile.accept(lockedFile);
			} catch (IOException e) {
				LOG.error(e, "Failure to get local file for %s", src.getName());
			}
		};
	}

	public NewImageScanHandler startup(ImageAnalysisSettings settings) {
        if (running.get()) {
        	shutdown();
        }
        running.set(true);
		// Both pools are replaced only if shutdown() stopped them, so a first startup() reuses the
		// pools created by the constructor and the builder.
		if (retryExecutorService.isShutdown()) {
			retryExecutorService = Executors.newScheduledThreadPool(10);
		}
		if (executorService.isShutdown()) {
			executorService = ThreadUtil.newFixedThreadPool(10, "image-scan-handler", 0, true, false, true);
		}
		// Clearing the queue drops any scans left from an earlier run; the database rescan at the
		// end of startup() queues them again.
		this.imagesQueue.clear();

		factory.startup(decryptorFunction(), settings);

        debugLog("create producer/consumer");
        createNewProducerAndConsumer();

        debugLog("Starting producer and consumer...");
        consumer.start();
        producer.start();
        debugLog("...started producer and consumer");

        scanDbAndUpdateQueueForInitialStart();

		return this;
	}

    /**
     * On any decryption failure the input string is returned unchanged instead of throwing, so
     * processing goes on with the stored value.
     */
    private Function<String, String> decryptorFunction() {
    	return s -> {
			try {
				return keyEncryptor.decrypt(s);
			} catch (ScrambleKeyMissingException | KeyInvalidException | DecryptionFailureException e) {
				LOG.error(e, "Password decrypt failed, returning unchanged string");
			}
			return s;
		};
	}

	private void createNewProducerAndConsumer() {
    	// Local copies fix the pool and queue in use at this moment for the new consumer and
    	// producer.
    	ExecutorService executorService = this.executorService;
		BlockingQueue<ImageScan> imagesQueue = this.imagesQueue;
		Consumer<ImageScan> typeSpecificHandlerTask = factory.getTypeSpecificHandlerTask(this::updateDbAndFireBackIntoQueue,
				this::initializeScan,
				this.fileProcessor,
                this.auditLogger);

		Function<ImageScan, Boolean> isTimedOutTask = checker::timedOut;
		ImageScanDbInterface dbAccessor = this.dbAccessor;
    	consumer = new NewImageConsumer(executorService,
    			imagesQueue,
    			typeSpecificHandlerTask,
    			isTimedOutTask,
    			scan -> dbAccessor.delete(scan),
    			debug);

    	producer = new NewImageProducer(imagesQueue, executorService, debug);
    }

	/**
	 * The scan is stored first, so a retry job that later re-reads it by id sees its state.
	 */
	private void updateDbAndFireBackIntoQueue(ImageScan updated) {
		dbAccessor.updateImageScanInDb(updated);

		if (updated.getImageScanState().equals(ImageScan.ImageScanState.FAILED)) {
			retryExecutorService.schedule(retryFailedJob(updated.getId()),
					failureRetryDelay.toMillis(),
					TimeUnit.MILLISECONDS);
		} else {
			producer.produced(updated);
		}
	}

	/**
	 * Runs after the delay: it re-reads the scan, does nothing if the row is gone or no longer
	 * FAILED, and otherwise initializes it and queues it again.
	 */
	private Runnable retryFailedJob(long id) {
		return () -> Optional.ofNullable(dbAccessor.getById(id)).stream()
				.filter(i -> i.getImageScanState().equals(ImageScan.ImageScanState.FAILED))
				.map(this::initializeScan)
				.forEach(producer::produced);
	}

	private ImageScan initializeScan(ImageScan imageScan) {
		return this.dbAccessor.getImageScanInitializer().apply(imageScan);
	}

	@Override
	public void videoDownloadCompleted(VideoFile videoFile) {
		// Any exception from saving, queuing or audit logging is caught and logged here, so it
		// never reaches the caller of the listener.
		debugLog("New scan -  %s", videoFile.getName());
		if (isPhotoCaptureFile(videoFile)) {
			try {
				debugLog("Adding a new scan for videoFile %s", videoFile.getName());
				ImageScan scan = newScan(videoFile);

				producer.produced(scan);
				auditLogger.auditLogImageAdded(scan, videoFile);
			} catch (Exception e) {
				LOG.error(e, "Error processing new image file for recognition: %s", videoFile.getName());
			}
		} else {
			debugLog("%s is not a photo capture file", videoFile.getName());
		}
	}

	private static boolean isPhotoCaptureFile(VideoFile file) {
		return jpegPattern.matcher(file.getName()).matches();
	}

	/**
	 * createdAt must be set before calculateUploadFilename, which formats it. The scan is saved
	 * before the name is computed because the name comes from the scan after the DB initializer
	 * has run, and the second write stores that name.
	 */
	private ImageScan newScan(VideoFile image) {
		ImageScan imageScan = new ImageScan();
		imageScan.setCreatedAt(DateUtil.getNow().toInstant());
		imageScan.setImageFile(image);
		imageScan.setImageScanState(ImageScan.ImageScanState.PENDING);
		dbAccessor.saveNewScan(imageScan);

		imageScan.setUploadFilename(calculateUploadFilename(imageScan));
		dbAccessor.updateImageScanInDb(imageScan);

		return imageScan;
	}

	/**
	 * Builds "<serial>_<time>_<lat>_<lng>.jpeg", using LAT_UNKNOWN and LNG_UNKNOWN when the device
	 * has no geo fix. If initialization gives no image file, the error is logged and an empty name
	 * is returned and stored.
	 */
	private String calculateUploadFilename(ImageScan image) {
		VideoFile src = this.dbAccessor.getImageScanInitializer().apply(image).getImageFile();
		if (src == null) {
			LOG.error("Error initializing %s, can't get file", image);
			return "";
		}

		GeoFixEntryAdto geoFix = src.getDevice().getGeoFix();

		return "%s_%s_%s_%s.jpeg".formatted(src.getDevice().getSerialNumber(),
				DATE_TIME_FORMATTER.format(image.getCreatedAt()),
				geoFix != null ? geoFix.lat : "LAT_UNKNOWN",
				geoFix != null ? geoFix.lng : "LNG_UNKNOWN");
	}

	/**
	 * Scans that are not started, need a retry, or are still processing within their timeout are
	 * reset to PENDING, saved and queued. Old or completed scans not in that set are deleted in a
	 * single call.
	 */
	private void scanDbAndUpdateQueueForInitialStart() {
		List<ImageScan> toHandle = dbAccessor.findAllInDb(i -> checker.notStarted(i)
        		|| checker.needsRetry(i)
        		|| checker.processingAndNotTimedOut(i));
        List<ImageScan> toDelete = dbAccessor.findAllInDb(i -> !toHandle.contains(i) && checker.oldOrCompleted(i));

        debugLog("Got %s old image scans to process and %s to delete",
        		toHandle.size(), toDelete.size());

        toHandle.forEach(image -> {
            image.setImageScanState(ImageScan.ImageScanState.PENDING);
            dbAccessor.updateImageScanInDb(image);
            producer.produced(image);
        });

        dbAccessor.delete(toDelete.toArray(new ImageScan[0]));
	}

	/**
	 * Retries stop first so none can queue work again. The producer stops next, then the queue is
	 * cleared so the consumer has nothing left to take. running is cleared even if the handler was
	 * not running.
	 */
	void shutdown() {
		if (running.get()) {
			debugLog("Stopping producer/consumer");

			retryExecutorService.shutdownNow();
			shutdownProducer();

			imagesQueue.clear();
			shutdownConsumerAndTryToLetLastTaskComplete();
			factory.shutdown();

			if (executorService != null) {
				executorService.shutdownNow();
			}

			debugLog("Stopped producer/consumer");
		}
		running.set(false);
	}

	/**
	 * A Timer sets the flag after 2000 ms, and the loop spins until the consumer reports it has
	 * stopped or the flag is set. Cancelling the timer afterwards ends its thread.
	 */
	private void shutdownConsumerAndTryToLetLastTaskComplete() {
		if (consumer != null) {
	        AtomicBoolean forceEndWait = new AtomicBoolean(false);
			Timer timer = new Timer();
		    timer.schedule(new TimerTask() {
		        @Override
		        public void run() { forceEndWait.set(true); }
		    }, 2000);

			consumer.stop();
            while (consumer.isRunning() && !forceEndWait.get()) {
        		// keep waiting until we hit timeout
            }
            if (consumer.isRunning()) {
                LOG.error("Consumer failed to shut down within 2 seconds");
            }
		    timer.cancel();
		}
	}

	private void shutdownProducer() {
		Optional.ofNullable(producer).ifPresent(NewImageProducer::stop);
	}

	@Override
	public void vdsSiteExportUpdated(VdsSiteExport export) {
		// Only complete exports that carry a video file are passed on, and these still go through
		// the same photo-name filter as downloads.
		if (export.getState().equals(VdsSiteExport.VdsSiteExportState.COMPLETE) && export.getVideoFile() != null) {
			videoDownloadCompleted(export.getVideoFile());
		}
	}

	@Override
	public void vdsSiteChanged(VdsSiteController site, int changedFlags) {
	}
}
