/*
 * Assembles a NewImageScanHandler from individually set parts or, through fromLogic, from the
 * application Logic and its image-analysis settings. build() rejects the configuration if any
 * required part is missing and supplies a worker pool when none is set or the given one is shut
 * down.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.imageanalysis.ImageAnalysisInitSettings;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

class NewImageScanHandlerBuilder {
	/**
	 * Defaults: no debug logging, a one-second retry delay and a fresh unbounded queue, so these
	 * setters are optional.
	 */
	private boolean debug = false;
	private Duration retryDelay = Duration.ofSeconds(1L);
	private ImageScanAuditLogger auditLogger;
	private BlockingQueue<ImageScan> images = new LinkedBlockingQueue<>();
	private ImageScanProcessor factory;
	private ImageScanDbInterface dbAccessor;
	private KeyEncryptor keyEncryptor;
	private BiConsumer<VideoFile, Consumer<File>> processor;
	private ImageScanStatusChecks checker;
	private ExecutorService executorService;

	static NewImageScanHandlerBuilder blank() {
		return new NewImageScanHandlerBuilder();
	}

	/**
	 * One status checker is shared by the handler and the database methods, so both apply the same
	 * timeout. No executor is set here, so build() creates one.
	 */
	static NewImageScanHandlerBuilder fromLogic(Logic logic) {
		ImageAnalysisInitSettings settings = logic.getInitSettings().getImageAnalysisInitSettings();
		ImageScanStatusChecks checker = new ImageScanStatusChecks(settings.timeoutPeriodForImageScansMins());

		return new NewImageScanHandlerBuilder()
				.withDebug(settings.isDebugLogging())
				.withRetryDelay(Duration.ofSeconds(settings.retryDelayForFailuresSecs()))
				.withKeyEncryptor(logic.getKeyEncryptor())
				.withAuditLogger(new ImageScanAuditLogger(logic))
				.withProcessorFactory(new ImageScanProcessor(settings, logic.getServerBundle()))
				.withChecker(checker)
				.withDbAccessor(new ImageScanDbMethods(logic, checker))
				.withFileProcessingFunction(NewImageScanHandler.defaultProcessor(logic));
	}

	NewImageScanHandlerBuilder withDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	NewImageScanHandlerBuilder withRetryDelay(Duration delay) {
		this.retryDelay = delay;
		return this;
	}

	NewImageScanHandlerBuilder withAuditLogger(ImageScanAuditLogger auditLogger) {
		this.auditLogger = auditLogger;
		return this;
	}

	NewImageScanHandlerBuilder withImages(BlockingQueue<ImageScan> imagesQueue) {
		this.images = imagesQueue;
		return this;
	}

	NewImageScanHandlerBuilder withProcessorFactory(ImageScanProcessor factory) {
		this.factory = factory;
		return this;
	}

	NewImageScanHandlerBuilder withDbAccessor(ImageScanDbInterface dbAccessor) {
		this.dbAccessor = dbAccessor;
		return this;
	}

	NewImageScanHandlerBuilder withKeyEncryptor(KeyEncryptor keyEncryptor) {
		this.keyEncryptor = keyEncryptor;
		return this;
	}

	NewImageScanHandlerBuilder withFileProcessingFunction(BiConsumer<VideoFile, Consumer<File>> processor) {
		this.processor = processor;
		return this;
	}

	NewImageScanHandlerBuilder withChecker(ImageScanStatusChecks checker) {
		this.checker = checker;
		return this;
	}

	NewImageScanHandlerBuilder withExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
		return this;
	}

	/**
	 * For example, with factory and checker unset, the exception message reads "Missing required
	 * fields for ImageScanHandler: factory checker".
	 */
	NewImageScanHandler build() {
		StringBuilder missingFields = getMissingFields();

		if (!missingFields.isEmpty()) {
			throw new IllegalStateException("Missing required fields for ImageScanHandler:" + missingFields);
		}

		// A shut-down pool is replaced by a new pool of the same kind that startup() creates.
		if (executorService == null || executorService.isShutdown()) {
			executorService = ThreadUtil.newFixedThreadPool(10, "image-scan-handler", 0, true, false, true);
		}

		return new NewImageScanHandler(debug,
				retryDelay,
				auditLogger,
				images,
				factory,
				dbAccessor,
				keyEncryptor,
				processor,
				checker,
				executorService);
	}

	/**
	 * Each missing field adds a leading space and its name; an unset file processor is reported as
	 * localFileAccessor. Passing null to withImages also counts as missing.
	 */
	private StringBuilder getMissingFields() {
		StringBuilder missingFields = new StringBuilder();
		if (auditLogger == null) {
			missingFields.append(" auditLogger");
		}
		if (images == null) {
			missingFields.append(" images");
		}
		if (factory == null) {
			missingFields.append(" factory");
		}
		if (dbAccessor == null) {
			missingFields.append(" dbAccessor");
		}
		if (processor == null) {
			missingFields.append(" localFileAccessor");
		}
		if (checker == null) {
			missingFields.append(" checker");
		}
		return missingFields;
	}
}
