package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisProcess;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.logic.computeranalysis.sqs.JobStatusNotification;
import com.albenex.pss.manager.logic.computeranalysis.sqs.JobStatusNotificationHandler;
import com.albenex.pss.manager.logic.computeranalysis.sqs.SqsQueueNotificationWorker;
import com.albenex.pss.manager.logic.computeranalysis.vulcan.VulcanProcessor;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisState;
import com.albenex.pss.manager.model.ComputerAnalysisJobUploadFile;
import com.albenex.pss.manager.model.ComputerAnalysisJobUploadFile.UploadState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.monitor.CompAnalysisStartupFailWarning;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.FileNotFoundException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elastictranscoder.ElasticTranscoderClient;
import software.amazon.awssdk.services.elastictranscoder.model.CreateJobOutput;
import software.amazon.awssdk.services.elastictranscoder.model.CreateJobRequest;
import software.amazon.awssdk.services.elastictranscoder.model.CreateJobResponse;
import software.amazon.awssdk.services.elastictranscoder.model.CreatePipelineRequest;
import software.amazon.awssdk.services.elastictranscoder.model.CreatePipelineResponse;
import software.amazon.awssdk.services.elastictranscoder.model.DeletePipelineRequest;
import software.amazon.awssdk.services.elastictranscoder.model.JobInput;
import software.amazon.awssdk.services.elastictranscoder.model.ListPipelinesResponse;
import software.amazon.awssdk.services.elastictranscoder.model.Notifications;
import software.amazon.awssdk.services.elastictranscoder.model.Pipeline;
import software.amazon.awssdk.services.elastictranscoder.model.TimeSpan;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.CreateTopicRequest;
import software.amazon.awssdk.services.sns.model.CreateTopicResponse;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueResponse;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

/**
 * This class provides all the interactions with AWS services.
 * All the filenames are relative to the Configuration user has set.
 *
 */
public class AWSAnalysisServiceManager
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Number of threads for uploading to S3.
	 */
	private static final int UPLOAD_THREADS = 2;

	/**
	 * Number of threads for multipart transfers.
	 */
	private static final int MULTIPART_THREADS = 4;

	/**
	 * Prefix for input videos (can be used to select where the S3 bucket receives input videos.
	 */
	private static final String PREFIX_INPUT_PATH = "vm_input/";

	/**
	 * Prefix for output transcoded videos (can be used to select where the S3 bucket receives transcoded videos).
	 */
	private static final String PREFIX_OUTPUT_PATH = "vm_transcoded/";

	/**
	 * Name of the SNS Topic to use on AWS Services (creates if not found)
	 */
	private static final String SNS_TOPIC_NAME = "vm-analysis-topic";

	/**
	 * Name of the SQS Queue to use on AWS Services (creates if not found)
	 */
	private static final String SQS_QUEUE_NAME = "vm-analysis-queue";

	/**
	 * Name of the Transcoder Pipeline to use on AWS Services (creates if not found)
	 */
	private static final String TRANSCODER_PIPELINE_NAME = "vm-analysis-pipeline";

	/**
	 * Format for transcoded file name.
	 */
	private static final String TRANSCODE_FORMAT = "%s/transcoded.mp4";

	final Logic logic;

	private final AWSServiceFactory awsServiceFactory;

	/**
	 * Threads for upload files.
	 */
	private ExecutorService uploadExecutor = Executors.newFixedThreadPool(UPLOAD_THREADS);

	/**
	 * Threads for multipart xfer.
	 */
	private ExecutorService multipartTransferExecutor = Executors.newFixedThreadPool(MULTIPART_THREADS);

	/**
	 * Threads for updating AWS services when config has changed.
	 */
	private ExecutorService configUpdateExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "aws-conf-upd");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Threads for receiving notifications from AWS services.
	 */
	private SqsQueueNotificationWorker sqsQueueNotificationWorker;

	/**
	 * All access must be wrapped in a command queue task OR lock synchronized on them.
	 * This allows for AWS config changes whilst tasks are still executing.
	 */
	ComputerAnalysisSettings config;

	private S3AsyncClient s3Client;

	private SnsClient snsClient;

	private SqsClient sqsClient;

	private ElasticTranscoderClient transcoderClient;

	private RekognitionClient rekognitionClient;

	S3TransferManager transferManager;

	private String topicArn;

	private String queueUrl;

	private String pipelineId;

	/**
	 * General access lock to synchronise when initialising and setting up the administrative portions of the service.
	 */
	private final Object lock = new Object();

	/**
	 * Lock to synchronise config change events to prevent a config change from deleting files before we finish uploading.
	 * and in general to prevent the config from being updated in the middle of a job.
	 * The config should not change during a state transition.
	 */
	private final Object changeLock = new Object();

	/**
	 * Flag to prevent object being used when not init()d
	 */
	private boolean initialised;

	volatile boolean configChanging;

	private ConcurrentHashMap<CountDownLatchWithShutdown, String> latchesMap = new ConcurrentHashMap<>();

	private Set<CountDownLatchWithShutdown> latches;

	public AWSAnalysisServiceManager(Logic logic, ComputerAnalysisSettings config, AWSServiceFactory awsServiceFactory)
	{
		this.logic = logic;
		this.config = config;
		this.awsServiceFactory = awsServiceFactory;
		// The key set view shares entries with latchesMap, so adding to it stores the given
		// default value; this is how newCountDownLatch registers a latch so updateConfig and
		// shutdown can reach it.
		this.latches = latchesMap.keySet("");
	}

	public Future<?> updateConfig(ComputerAnalysisSettings newConfig)
	{
		return configUpdateExecutor.submit(() -> {
			synchronized (lock) {
				if (this.config == null)
					this.config = newConfig;
				else if (!this.config.equals(newConfig)) {
					// Set before the latches are shut down so that workers woken by the shutdown
					// see the flag and return early instead of recording a failure.
					configChanging = true;

					// cancel any running jobs
					latches.forEach(CountDownLatchWithShutdown::shutdown);

					// Taking changeLock waits for any upload, transcode or analysis step still
					// holding it, so remote data is not purged and clients are not closed under a
					// running step.
					synchronized (changeLock) {
						// if the region has changed, or the bucket has changed, then we can't retain any jobs, since they will be lost
						if (this.config.regionBucketOrPathChanged(newConfig) || !newConfig.enabled) {
							LOG.info("Purging ALL remote data before reconfiguring.");
							cleanupAllJobs();
						}
						// Cleared before the clients are restarted so that steps started under the
						// new config are not treated as interrupted.
						configChanging = false;

						stopClients();
						// update config
						this.config = newConfig;
						try (PssHibernateThreadContext ctxt = logic.getContext()) {
							// Jobs are reset after the switch so that they run again under the new
							// config; any that were already uploaded or transcoded are detected
							// through the existing output file and skip ahead.
							ctxt.db.computerAnalysis.resetJobs();
							ctxt.commit();
						}

						if (this.config.enabled)
							startClients();
					}
				}
			}
		});
	}

	public boolean init()
	{
		synchronized (lock) {
			// Initialisation happens at most once, and only when the optional feature is licensed
			// and a config exists; later calls only report the current state.
			if (PssOptionalFeature.hasAssistedRedaction() && this.config != null && !initialised) {
				initialised = true;
				if (this.config.enabled)
					startClients();
			}
			if (!initialised)
				return false;
		}
		// Read outside the lock, so it may reflect a config that updateConfig swaps in straight
		// afterwards.
		return this.config != null && this.config.enabled;
	}

	public void shutdown()
	{
		synchronized (lock) {
			// cancel any running jobs
			latches.forEach(CountDownLatchWithShutdown::shutdown);

			stopClients();
			configUpdateExecutor.shutdownNow();
			uploadExecutor.shutdownNow();
			multipartTransferExecutor.shutdownNow();
		}
	}

	/**
	 * Create the AWS services clients.
	 */
	private void startClients()
	{
		// Any earlier startup warning is cleared first, so a warning remains only if this attempt
		// fails.
		logic.getAppMonitor().clearWarning(new CompAnalysisStartupFailWarning(null, null));
		try {
			s3Client = awsServiceFactory.s3Client(config.apiKey, config.apiSecret, config.region);
			transferManager = awsServiceFactory.transferManager(s3Client, multipartTransferExecutor);
			snsClient = awsServiceFactory.snsClient(config.apiKey, config.apiSecret, config.region);
			sqsClient = awsServiceFactory.sqsClient(config.apiKey, config.apiSecret, config.region);
			transcoderClient = awsServiceFactory.transcoderClient(config.apiKey, config.apiSecret, config.region);
			rekognitionClient = awsServiceFactory.rekognitionClient(config.apiKey, config.apiSecret, config.region);

			// Make resources for AWS processing
			checkConfiguration();
		}
		catch (Throwable t) {
			LOG.error(t, "Error Starting AWS Clients for ComputerAnalysis");
			logic.getAppMonitor().addWarning(new CompAnalysisStartupFailWarning(
					UiBundle.Key.CompAnalysisStartupFailWarningAWSTitle,
					UiBundle.Key.CompAnalysisStartupFailWarningAWSDescription));
		}
	}

	/**
	 * Called to stop all the AWS Client functions.
	 */
	private void stopClients()
	{
		if (sqsQueueNotificationWorker != null)
			sqsQueueNotificationWorker.shutdown();

		if (snsClient != null)
			snsClient.close();
		if (sqsClient != null)
			sqsClient.close();
		if (transcoderClient != null)
			transcoderClient.close();
		if (rekognitionClient != null)
			rekognitionClient.close();
		if (transferManager != null)
			transferManager.close();
		if (s3Client != null)
			s3Client.close();

		// Every reference is nulled, so later calls such as deleteResourcesFromS3 can detect the
		// stopped state.
		snsClient = null;
		sqsClient = null;
		transcoderClient = null;
		rekognitionClient = null;
		transferManager = null;
		s3Client = null;
	}

	/**
	 * Make sure all the AWS resources exists, create them if not.
	 */
	public void checkConfiguration()
	{
		synchronized (lock) {
			// create topic and queue, and subscribe queue

			CreateTopicResponse topicResult = snsClient
					.createTopic(CreateTopicRequest.builder().name(SNS_TOPIC_NAME).build());
			topicArn = topicResult.topicArn();

			CreateQueueResponse queueResult = sqsClient
					.createQueue(CreateQueueRequest.builder().queueName(SQS_QUEUE_NAME).build());
			queueUrl = queueResult.queueUrl();

			awsServiceFactory.subscribeQueue(snsClient, sqsClient, topicArn, queueUrl);

			// create pipeline request and check if suitable pipeline already exists
			pipelineId = null;
			CreatePipelineRequest.Builder pipelineRequestBuilder = CreatePipelineRequest.builder()
					.name(TRANSCODER_PIPELINE_NAME)
					.inputBucket(config.inputParams.bucketName)
					.role(config.transcoderRoleArn)
					.notifications(Notifications.builder()
					.completed(topicArn)
					.error(topicArn)
					.progressing(topicArn)
					.warning(topicArn)
					.build());

			// The output bucket is taken from outputParams only when sharesInOutParams is not set and
			// outputParams exists; in every other case the input bucket is used.
			if (!config.sharesInOutParams && config.outputParams != null)
				pipelineRequestBuilder.outputBucket(config.outputParams.bucketName);
			else
				pipelineRequestBuilder.outputBucket(config.inputParams.bucketName);

			CreatePipelineRequest pipelineRequest = pipelineRequestBuilder.build();

			ListPipelinesResponse listPipelinesResult = transcoderClient.listPipelines();
			// Among pipelines with this name, only the first that matches bucket, role and
			// notification settings is kept; every other one with the name is deleted, so exactly
			// one remains.
			for (Pipeline pipeline : listPipelinesResult.pipelines()) {
				if (StringUtil.areEqual(TRANSCODER_PIPELINE_NAME, pipeline.name())) {
					// found existing pipeline
					// use the first suitable one
					if (pipelineId == null
							&& StringUtil.areEqual(pipeline.inputBucket(), pipelineRequest.inputBucket())
							&& StringUtil.areEqual(pipeline.outputBucket(), pipelineRequest.outputBucket())
							&& StringUtil.areEqual(pipeline.role(), pipelineRequest.role())
							&& ObjectUtil.areEqual(pipeline.notifications(), pipelineRequest.notifications())) {
						LOG.info("Found suitable pipeline: %s", pipeline);
						pipelineId = pipeline.id();
					} else {
						// if the pipeline is a duplicate or not suitable, delete it
						LOG.info("Deleting redundant pipeline %s", pipeline);
						try {
							DeletePipelineRequest deletePipelineRequest = DeletePipelineRequest.builder().id(pipeline.id()).build();
							transcoderClient.deletePipeline(deletePipelineRequest);
						}
						catch (Throwable t) {
							LOG.error("Error deleting pipeline %s", pipeline, t);
						}
					}
				}
			}

			// A new pipeline is created only when no suitable existing one was found.
			if (pipelineId == null) {
				CreatePipelineResponse result = transcoderClient.createPipeline(pipelineRequest);
				pipelineId = result.pipeline().id();
			}

			// (re)start worker if already running
			if (sqsQueueNotificationWorker != null)
				sqsQueueNotificationWorker.shutdown();

			// The worker is bound to the queue URL found above, so it must be recreated whenever
			// the clients change.
			sqsQueueNotificationWorker = awsServiceFactory.sqsQueueNotificationWorker(sqsClient, queueUrl);
		}
	}

	private String getInputPath(ComputerAnalysisJob job)
	{
		// The root gets a trailing slash added, and a null root counts as empty. For example, root
		// "data" and a job with signature S give "data/vm_input/S/"; a null job gives the prefix
		// shared by all jobs.
		String root = config.inputParams.path;
		if (root != null && !root.endsWith("/"))
			root += "/";
		return (root != null ? root : "") + PREFIX_INPUT_PATH + (job != null ? job.getSignature() + "/" : "");
	}

	private String getOutputPath()
	{
		// if there's no different output bucket, use the input bucket
		String root = config.sharesInOutParams ? config.inputParams.path : config.outputParams.path;
		if (root != null && !root.endsWith("/"))
			root += "/";
		return (root != null ? root : "") + PREFIX_OUTPUT_PATH;
	}

	/**
	 * Pre-Sign a URL for share access.
	 */
	public String getShareUrl(String analysisBucket, String videoForAnalysis)
	{
		try {
			try (S3Presigner presigner = S3Presigner.builder().region(Region.of(config.region))
					.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(config.apiKey, config.apiSecret)))
					.build()) {

				GetObjectRequest request = GetObjectRequest.builder().bucket(analysisBucket).key(videoForAnalysis).build();

				GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
						.signatureDuration(Duration.ofMinutes(60))
						.getObjectRequest(request)
						.build();

				URL url = presigner.presignGetObject(presignRequest).url();
				return url.toString();

			}
		}
		catch (Throwable e) {
			LOG.error(e, "Error sending presign request for " + videoForAnalysis);
			// Returns null on any error, so callers must handle a missing URL.
			return null;
		}
	}

	public boolean uploadVideos(final ComputerAnalysisProcess process)
	{
		// Holding changeLock for the whole step, including the wait on the upload threads, blocks
		// a config change until this job reaches a checkpoint.
		synchronized (changeLock) {
			final ComputerAnalysisJob job = process.getJob();
			// Progress is reset on every entry because the same step can be re-entered after a
			// restart.
			job.getProgress().init();
	
			// Runs only for jobs that are still QUEUED or were part-way through UPLOADING; other
			// states fall through and just return the flag.
			if (job.getState() == AnalysisState.QUEUED || job.getState() == AnalysisState.UPLOADING) {
	
				LOG.info("Upload Videos");
	
				List<ComputerAnalysisJobUploadFile> videos = new LinkedList<>();
	
				String inputPath = getInputPath(job);
	
				// check that this job has not already been uploaded and transcoded (this could be the case if a job is restarted after a state change)
				final String outputFile = getOutputFile(job);
				// A transcoded output left from an earlier run lets the job skip straight to
				// READY.
				if (doesS3ObjectExist(outputFile)) {
					LOG.info("Skipping upload, because transcoded file already exists : " + outputFile);
					process.updateJobState(AnalysisState.READY);
					return configChanging;
				}
	
				// check which files already uploaded
				ListObjectsResponse objects = s3Client.listObjects(ListObjectsRequest.builder().bucket(config.inputParams.bucketName).prefix(inputPath).build()).join();
	
				// find any of the job uploads previously uploaded
				Set<String> uploadedFiles = objects.contents().stream()
						.map(S3Object::key)
						.collect(Collectors.toSet());
	
				for (ComputerAnalysisJobUploadFile uploadFile : job.getUploadFiles()) {
					final String filePath = inputPath + uploadFile.getFile().getName();
					if (!uploadedFiles.contains(filePath))
						videos.add(uploadFile);
					else
						uploadFile.setState(UploadState.UPLOADED);
				}
	
				// Returns before any state change, so the job resumes from the same state under
				// the new config.
				if (configChanging)
					return true;
	
				if (videos.isEmpty()) {
					process.updateJobState(AnalysisState.UPLOADED);
				} else {
					process.updateJobState(AnalysisState.UPLOADING);

					final List<Upload> uploads = Collections.synchronizedList(new LinkedList<Upload>());

					// One count per file, including the ones that return early, so the await below
					// always finishes once every task has ended.
					final CountDownLatchWithShutdown latch = newCountDownLatch(videos.size());

					videos.forEach(video -> {
						uploadExecutor.execute(new S3VideoFileUploader() {
							@Override
							public void run()
							{
								try {
									if (configChanging)
										return;
	
									// Multi-file formats are skipped, but they stay out of
									// UPLOADED, so a job containing one fails the success check
									// below.
									if (video.getFile().isMultiFile())
										return; // multi-file formats are not uploaded
	
									// The store file stays locked until the upload completes.
									try (LockedFileStoreFile file = logic.getLockedFileStoreFile(video.getFile());
											FileStoreTempAccess tmpFile = file.getTempAccessTakingLock()) {
										video.setState(UploadState.UPLOADING);
										final String filePath = inputPath + video.getFile().getName();
	
										PutObjectRequest request = PutObjectRequest.builder().bucket(config.inputParams.bucketName).key(filePath).build();
	
										UploadRequest uploadRequest = UploadRequest
												.builder()
												.putObjectRequest(request)
												.requestBody(AsyncRequestBody.fromFile(tmpFile.getLocalFile()))
												.addTransferListener(new TransferListener()
												{
													@Override
													public void transferInitiated(Context.TransferInitiated context)
													{
													}
	
													@Override
													public void bytesTransferred(Context.BytesTransferred context)
													{
														context
																.progressSnapshot()
																.ratioTransferred()
																.ifPresent(r -> process.updateStatus("Uploading", (int) (r * 100.0)));
													}
	
													@Override
													public void transferComplete(Context.TransferComplete context)
													{
													}
	
													@Override
													public void transferFailed(Context.TransferFailed context)
													{
													}
												})
												.build();
	
										// `upload` is a field of S3VideoFileUploader, which the
										// finally block reads; it is still null if an early return
										// or an exception happens first.
										upload = transferManager.upload(uploadRequest);
										uploads.add(upload);
										upload.completionFuture().join();
	
										video.setState(UploadState.UPLOADED);
									}
									catch (Exception e) {
										// Concurrent failures overwrite each other, so only the
										// last message is kept.
										job.setErrorMessage(e.getMessage());
										video.setState(UploadState.FAILED);
									}
								} finally {
									uploads.remove(upload);
									latch.countDown();
								}
							}
						});
					});
	
					boolean success;
					try {
						latch.await();
						if (configChanging)
							return true;
	
						success = true;
						// Every upload file must be UPLOADED, including those found already
						// present.
						for (ComputerAnalysisJobUploadFile video : job.getUploadFiles()) {
							if (video.getState() != UploadState.UPLOADED) {
								success = false;
								break;
							}
						}
	
						if (success) {
							LOG.info("Uploaded Videos");
							process.updateJobState(AnalysisState.UPLOADED);
						} else {
							LOG.info("Failed Uploading Videos : " + job.getErrorMessage());
							process.fail(null, "Failed to upload videos");
						}
					}
					catch (InterruptedException e) {
						// Interruption after a shutdown or a cancel is expected, so the running
						// transfers are cancelled and the job is not failed.
						if (latch.hasShutdown() || process.isCancelled()) {
							while (!uploads.isEmpty()) {
								try {
									LOG.info("Aborting upload.");
									Upload u = uploads.remove(0);
									u.completionFuture().cancel(true);
								}
								catch (Throwable t) {
								}
							}
						} else {
							LOG.error(e, "Failed Uploading Videos");
							job.setErrorMessage(e.getMessage());
							process.fail(e, "Error uploading videos");
						}
						// The interrupt flag is restored so that the caller's thread sees it.
						Thread.currentThread().interrupt();
					}
					finally {
						// Always deregistered so that later config changes do not shut down a
						// finished latch.
						latches.remove(latch);
					}
				}
			}
			return configChanging;
		}
	}

	private boolean doesS3ObjectExist(final String key)
	{
		// Checks the output bucket.
		return doesS3ObjectExist(config.getOutputBucket(), key);
	}

	private boolean doesS3ObjectExist(final String bucket, final String key)
	{
		try {
			s3Client.headObject(HeadObjectRequest.builder().bucket(bucket).key(key).build()).join();
			return true;
		}
		catch (CompletionException e) {
			// Only a missing key counts as absent; any other failure is passed on to the caller.
			if (e.getCause() instanceof NoSuchKeyException)
				return false;
			throw e;
		}
	}

	public boolean transcodeVideo(final ComputerAnalysisProcess process)
	{
		synchronized (changeLock) {
			final ComputerAnalysisJob job = process.getJob();
			job.getProgress().init();

			// Runs only for jobs that are UPLOADED or part-way through TRANSCODING.
			if (job.getState() == AnalysisState.UPLOADED || job.getState() == AnalysisState.TRANSCODING) {

				if (job.getRequiresTranscoding()) {
					LOG.info("Transcode Videos");
					process.updateStatus("Transcoding", 0);

					String inputPath = getInputPath(job);

					// check that this job has not already been uploaded and transcoded (this could be the case if a job is restarted after a state change)
					final String outputFile = getOutputFile(job);
					if (doesS3ObjectExist(outputFile)) {
						LOG.info("Skipping transcode, because transcoded file already exists : " + outputFile);
						process.updateJobState(AnalysisState.READY);
						return configChanging;
					}

					TimeSpan.Builder startTimeSpanBuilder = TimeSpan.builder();
					TimeSpan.Builder endTimeSpanBuilder = TimeSpan.builder();
					determineTimeSpans(job, startTimeSpanBuilder, endTimeSpanBuilder);
					TimeSpan startTimeSpan = startTimeSpanBuilder.build();
					TimeSpan endTimeSpan = endTimeSpanBuilder.build();

					List<JobInput> inputs = new LinkedList<>();
					List<CreateJobOutput> outputs = new LinkedList<CreateJobOutput>();

					int i = 0;
					// The start span is applied to the first input and the end span to the last.
					// With a single file, the end span replaces the start span, which is why
					// determineTimeSpans copies the start time into it.
					for (VideoFile videoFile : job.getVideoFiles()) {
						JobInput.Builder input = JobInput.builder().key(inputPath + videoFile.getName());
						if (i == 0 && startTimeSpan.startTime() != null) // clip first file
							input.timeSpan(startTimeSpan);
						if (i == job.getVideoFiles().size() - 1 && endTimeSpan.duration() != null) // clip last file
							input.timeSpan(endTimeSpan);
						inputs.add(input.build());
						i++;
					}

					if (configChanging)
						return true;

					// The output preset follows the tallest input.
					CreateJobOutput output = CreateJobOutput.builder().key(outputFile).presetId(getBestProfileForJob(job).getProfileId()).build();
					outputs.add(output);

					CreateJobRequest jobRequest = CreateJobRequest.builder().pipelineId(pipelineId).inputs(inputs).outputs(outputs).build();

					CreateJobResponse createJobResult = transcoderClient.createJob(jobRequest);

					final String jobId = createJobResult.job().id();

					// Created and registered before the job is awaited, so a config change or
					// shutdown can release the wait.
					final CountDownLatchWithShutdown latch = newCountDownLatch(1);

					// The worker passes every queue notification to every handler, so the job id
					// filter is needed.
					JobStatusNotificationHandler handler = notification -> {
						if (notification.getJobId().equals(jobId)) {
							JobStatusNotification.JobState state = notification.getState();

							switch (state) {
							case PROGRESSING:
								LOG.info("Transcode progress: %s", notification.toString());
								break;
							case WARNING:
								LOG.info("Transcode Warning: %s", job.getErrorMessage());
								break;
							case ERROR:
								LOG.info("Failed Transcoding Videos : " + job.getErrorMessage());
								process.fail(null, "Failed Transcoding Videos");
								break;
							case COMPLETED:
								LOG.info("Transcoded Videos to " + outputFile);
								process.updateJobState(AnalysisState.READY);
								break;
							default:
								break;
							}

							// Only terminal states release the latch; progress and warning
							// notifications keep the thread waiting.
							if (state.isTerminalState())
								latch.countDown();
						}
					};

					// Registered after the job is submitted, so a notification that arrives before
					// this call is not seen.
					sqsQueueNotificationWorker.addHandler(handler);

					// send the transcoding job and wait for the completion.
					process.updateJobState(AnalysisState.TRANSCODING);

					waitForCompletion(process, job, latch);

					// Not in a finally block, so the handler stays registered if waitForCompletion
					// throws.
					sqsQueueNotificationWorker.removeHandler(handler);
				} else {
					LOG.info("Transcoding skipped");
					process.updateJobState(AnalysisState.READY);
				}
			}
			return configChanging;
		}
	}

	/**
	 * This method can be overridden to stop the waiting for completion if the job reports as complete.
	 * Using this method prevents long waits for the complete/fail notification from AWS Transcoding.
	 * 
	 * @param process The process running the job.
	 * @param job The job on which the transcoding has been done.
	 * @param latch The CountDownLatch preventing the transcoding job from finishing.
	 */
	protected void waitForCompletion(ComputerAnalysisProcess process, ComputerAnalysisJob job, CountDownLatchWithShutdown latch)
	{
		try {
			latch.await();

		}
		catch (InterruptedException e) {
			// Interruption after a shutdown or a cancel leaves the state unchanged so the job can
			// be resumed.
			if (!latch.hasShutdown() && !process.isCancelled()) {
				job.setErrorMessage(e.getMessage());
				process.updateJobState(AnalysisState.FAILED);
			}
			Thread.currentThread().interrupt();
		}
		finally {
			latches.remove(latch);
		}
	}

	/**
	 * Determine correct profile to use for this job.
	 */
	private AWSTranscoderProfile getBestProfileForJob(ComputerAnalysisJob job)
	{
		// GENERIC_480 is the minimum; a taller frame raises it. If profileForHeight rejects a
		// height, MAX_PROFILE is used.
		AWSTranscoderProfile profile = AWSTranscoderProfile.GENERIC_480;
		for (VideoFile videoFile : job.getVideoFiles()) {
			try {
				AWSTranscoderProfile p = AWSTranscoderProfile.profileForHeight(videoFile.getFrameHeight());
				if (p.getHeight() > profile.getHeight())
					profile = p;
			}
			catch (IllegalArgumentException e) {
				LOG.error(e, "Problem getting profile.");
				profile = AWSTranscoderProfile.MAX_PROFILE;
			}

			// dont check all videofiles if the best possible result has been found
			if (profile == AWSTranscoderProfile.MAX_PROFILE)
				break;
		}
		return profile;
	}

	private void determineTimeSpans(ComputerAnalysisJob job, TimeSpan.Builder startTimeSpan, TimeSpan.Builder endTimeSpan)
	{
		String clipStart = null;
		// Assumes the job has at least one video file; an empty list throws here.
		VideoFile first = job.getVideoFiles().get(0);
		// Offsets are in milliseconds and become seconds with three decimals in Locale.US so the
		// decimal point is always "."; for example 1500 ms gives "1.500". Offsets of zero or less
		// mean no clipping.
		long clipOffset = job.getStartTimeStamp().getTime() - first.getStartTimeStamp().getTime();
		if (clipOffset > 0)
			clipStart = String.format(Locale.US, "%.3f", (clipOffset / 1000.0d));

		String clipDuration = null;
		VideoFile last = job.getVideoFiles().get(job.getVideoFiles().size() - 1);
		// The duration is measured from the start of the last file, or from the clip start for a
		// single file clipped at its start.
		clipOffset = job.getEndTimeStamp().getTime() - (first == last && clipStart != null ? job.getStartTimeStamp().getTime() : last.getStartTimeStamp().getTime());
		if (clipOffset > 0)
			clipDuration = String.format(Locale.US, "%.3f", (clipOffset / 1000.0d));

		if (clipStart != null) {
			startTimeSpan.startTime(clipStart);
			if (first == last && clipDuration != null) {
				// single file clipping
				startTimeSpan.duration(clipDuration);
				endTimeSpan.startTime(startTimeSpan.build().startTime()); // end clip starts where the start clip starts
			}
		}
		if (clipDuration != null && endTimeSpan != null)
			endTimeSpan.duration(clipDuration);
	}

	public boolean performAnalysis(final ComputerAnalysisProcess process) throws Throwable
	{
		synchronized (changeLock) {
			final ComputerAnalysisJob job = process.getJob();
			job.getProgress().init();

			// Runs only for jobs that are READY or part-way through ANALYSING.
			if (job.getState() == AnalysisState.READY || job.getState() == AnalysisState.ANALYSING) {

				LOG.info("Analyse Video");
				process.updateStatus("Analysing", 0);

				// determine source video file
				String analysisBucket = null;
				String videoForAnalysis = null;
				if (job.getRequiresTranscoding()) {
					analysisBucket = config.getOutputBucket();
					videoForAnalysis = getOutputFile(job);
				} else {
					analysisBucket = config.getInputBucket();
					videoForAnalysis = getInputPath(job) + job.getVideoFiles().get(0).getName();
				}

				// The existence check uses analysisBucket.
				if (!doesS3ObjectExist(analysisBucket, videoForAnalysis)) {
					LOG.error("performAnalysis: Missing: " + analysisBucket + " : " + videoForAnalysis);
					throw new FileNotFoundException(analysisBucket + " : " + videoForAnalysis);
				}

				if (configChanging)
					return true;

				AWSAnalysisProcessor processor = null;
				switch (job.getType()) {
				case FULL_BODY_TRACKING:
				case PERSON_TRACKING:
					processor = new AWSPersonTrackingProcessor(this, rekognitionClient, analysisBucket, videoForAnalysis, topicArn, config.rekognitionRoleArn);
					break;
				case VULCAN_TRACKING:
					processor = new VulcanProcessor(this, analysisBucket, videoForAnalysis, job.getVideoFiles().get(0), logic);
					break;
				default:
					throw new UnsupportedOperationException("No processor for " + job.getType().name());
				}

				// run the processor.
				processor.run(process, job);

				// A null result means failure unless the process was cancelled, in which case the
				// state is left to the cancel path.
				if (job.getAnalysisResult() != null) {
					LOG.info("Analysed Video");
					process.updateJobState(AnalysisState.SUCCEEDED);
				} else if (!process.isCancelled()) {
					LOG.info("Failed Analysing Video : " + job.getErrorMessage());
					process.fail(null, "Failed Analysing Video");
				}
			}
			return configChanging;
		}
	}

	private String getOutputFile(ComputerAnalysisJob job)
	{
		return getOutputPath() + String.format(TRANSCODE_FORMAT, job.getSignature());
	}

	CountDownLatchWithShutdown newCountDownLatch(int count)
	{
		CountDownLatchWithShutdown latch = new CountDownLatchWithShutdown(count);
		latches.add(latch);
		return latch;
	}

	/**
	 * Cleanup uploaded and transcoded videos of finished jobs from the S3 storage.
	 */
	public void cleanupFinishedJobs()
	{
		cleanupJobs(false);
	}

	/**
	 * Cleanup all uploaded and transcoded videos from the S3 storage.
	 */
	public void cleanupAllJobs()
	{
		cleanupJobs(true);
	}

	public void cleanupJobs(boolean allJobs)
	{
		if (init()) {
			try {
				deleteResourcesFromS3(config.getInputBucket(), getInputPath(null), allJobs);
				deleteResourcesFromS3(config.getOutputBucket(), getOutputPath(), allJobs);
			}
			catch (Throwable e) {
				LOG.error(e, "Error cleaning up S3 resources");
			}
		}
	}

	/**
	 * Deletes objects under the specified path; unless deleteAll is set, only those of finished or unknown jobs.
	 */
	private void deleteResourcesFromS3(String bucket, String path, boolean deleteAll)
	{
		if (s3Client == null) {
			LOG.info("S3Client not initialised for resource deletion.");
			return;

		}
		ListObjectsRequest.Builder request = ListObjectsRequest.builder().bucket(bucket).prefix(path);
		ListObjectsResponse objects = s3Client.listObjects(request.build()).join();
		Set<String> jobCache = new HashSet<>();

		while (true) {
			for (S3Object summary : objects.contents()) {
				// Keys ending in "/" are folder markers and are kept.
				if (summary.key().endsWith("/")) // allow indicating a bucket path be created
					continue;

				// the job signature is the parent folder of the object
				boolean deleteObject = false;
				String[] parts = summary.key().split("/");
				// Keys need at least root/prefix/signature/file, for example "vm_input/S/a.mp4";
				// the signature is the parent folder.
				if (parts.length < 3) {
					LOG.error("Cannot determine job sig for S3 Object : " + summary.key());
					continue;
				}

				final String signature = parts[parts.length - 2];
				UUID uuid = null;
				try {
					uuid = UUID.fromString(signature);
				}
				catch (IllegalArgumentException e) {
				}
				// Signatures already known to be finished skip the database lookup. Keys whose
				// folder is not a UUID, and repeat keys from cached finished jobs, are deleted.
				if (uuid != null && !jobCache.contains(signature)) {
					try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
						ComputerAnalysisJob job = ctxt.db.computerAnalysis.findWithSignature(uuid);

						if (deleteAll || job == null) {
							deleteObject = true;
						} else {
							// Only files of jobs in a terminal state are deleted; jobs still in
							// progress keep their files.
							switch (job.getState()) {
							case SUCCEEDED:
							case FAILED:
							case CANCELLED:
							case DELETED:
								deleteObject = true;
								jobCache.add(signature);
								break;
							default:
								break;
							}
						}
					}
				} else
					deleteObject = true;

				if (deleteObject) {
					s3Client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(summary.key()).build()).join();
					LOG.info("Deleted S3 Object : " + summary.key());
				}
			}

			// The listing is paginated by marker, so the loop continues until the response is no
			// longer truncated.
			if (objects.isTruncated()) {
				request.marker(objects.nextMarker() != null ? objects.nextMarker()
						: objects.contents().get(objects.contents().size() - 1).key());
				objects = s3Client.listObjects(request.build()).join();
			} else
				break;
		}
	}

	public void deleteResourcesForJob(ComputerAnalysisJob job)
	{
		if (init()) {
			try {
				deleteResourcesFromS3(config.getInputBucket(), getInputPath(job), false);
				// Only this job's output folder is scanned, so files of other jobs are left alone.
				deleteResourcesFromS3(config.getOutputBucket(), getOutputPath() + job.getSignature() + "/", false);
			}
			catch (Throwable e) {
				LOG.error(e, "Error deleting job resources : " + job.getSignature());
			}
		}
	}
}
