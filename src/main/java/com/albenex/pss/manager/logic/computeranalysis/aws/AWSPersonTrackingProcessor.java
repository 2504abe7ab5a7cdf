/*
 * Runs one person tracking job on the recognition service for a video already in the bucket and
 * stores its detections on the analysis job. run starts the tracking job, then polls it every five
 * seconds until it leaves IN_PROGRESS. It then pages through the results with the next token and
 * writes all detections as one JSON array. It stops early, writing nothing, when the process is
 * cancelled or the manager's configChanging flag is set. A tracking job that ends in any status
 * other than success records the service's status message as the job's error.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisProcess;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.BoundingBox;
import software.amazon.awssdk.services.rekognition.model.GetPersonTrackingRequest;
import software.amazon.awssdk.services.rekognition.model.GetPersonTrackingResponse;
import software.amazon.awssdk.services.rekognition.model.NotificationChannel;
import software.amazon.awssdk.services.rekognition.model.PersonDetection;
import software.amazon.awssdk.services.rekognition.model.S3Object;
import software.amazon.awssdk.services.rekognition.model.StartPersonTrackingRequest;
import software.amazon.awssdk.services.rekognition.model.Video;
import software.amazon.awssdk.services.rekognition.model.VideoJobStatus;

/**
 * Tracks the people in the video with the recognition service: starts a person tracking job on
 * the video in the bucket, waits for it, and sets the job's analysis result to the detections as
 * JSON (an array of {timestamp (ms), index (person), box {left, top, width, height} as fractions
 * of the frame}).
 */
public class AWSPersonTrackingProcessor implements AWSAnalysisProcessor {

    private static final Log LOG = Log.makeLog();
    /**
     * Wait between status polls while the tracking job is still running.
     */
    private static final long POLL_MILLIS = 5000;

    private final AWSAnalysisServiceManager manager;
    private final RekognitionClient client;
    private final String bucket;
    private final String videoKey;
    private final String topicArn;
    private final String roleArn;

    public AWSPersonTrackingProcessor(AWSAnalysisServiceManager manager, RekognitionClient client, String bucket, String videoKey,
            String topicArn, String roleArn) {
        this.manager = manager;
        this.client = client;
        this.bucket = bucket;
        this.videoKey = videoKey;
        this.topicArn = topicArn;
        this.roleArn = roleArn;
    }

    @Override
    public void run(ComputerAnalysisProcess process, ComputerAnalysisJob job) throws Throwable {
        StartPersonTrackingRequest.Builder start = StartPersonTrackingRequest.builder()
                .video(Video.builder().s3Object(S3Object.builder().bucket(bucket).name(videoKey).build()).build())
                .clientRequestToken(job.getSignature().toString());
        // The notification channel is set only when both topic and role are given. Completion is
        // detected by the polling below either way.
        if (topicArn != null && roleArn != null) {
            start.notificationChannel(NotificationChannel.builder().snsTopicArn(topicArn).roleArn(roleArn).build());
        }
        String trackingJobId = client.startPersonTracking(start.build()).jobId();
        LOG.info("Person tracking job %s started for %s", trackingJobId, videoKey);

        JsonArray detections = new JsonArray();
        String nextToken = null;
        while (true) {
            // Checked before every request, including between result pages, so a cancel or
            // configuration change leaves the job with neither result nor error set.
            if (process.isCancelled() || manager.configChanging) {
                return;
            }
            GetPersonTrackingResponse r = client.getPersonTracking(GetPersonTrackingRequest.builder().jobId(trackingJobId)
                    .nextToken(nextToken).build());
            // While the job runs, nextToken is still null, so after the sleep the same first-page
            // request is sent again.
            if (r.jobStatus() == VideoJobStatus.IN_PROGRESS) {
                Thread.sleep(POLL_MILLIS);
                continue;
            }
            // Any final status other than SUCCEEDED, such as FAILED, stores the service's message
            // as the error, and no result is written.
            if (r.jobStatus() != VideoJobStatus.SUCCEEDED) {
                job.setErrorMessage(r.statusMessage());
                return;
            }
            for (PersonDetection d : r.persons()) {
                JsonObject o = new JsonObject();
                o.addProperty("timestamp", d.timestamp());
                // Person and bounding box are optional, so a detection may hold only its
                // timestamp. For example, left 0.25 and width 0.5 span the middle half of the
                // frame.
                if (d.person() != null) {
                    o.addProperty("index", d.person().index());
                    BoundingBox b = d.person().boundingBox();
                    if (b != null) {
                        JsonObject box = new JsonObject();
                        box.addProperty("left", b.left());
                        box.addProperty("top", b.top());
                        box.addProperty("width", b.width());
                        box.addProperty("height", b.height());
                        o.add("box", box);
                    }
                }
                detections.add(o);
            }
            // A non-null token fetches the next page of the same job; a null token means that was
            // the last page.
            nextToken = r.nextToken();
            if (nextToken == null) {
                break;
            }
        }
        // Written only once all pages are read; every early return leaves the result unset.
        job.setAnalysisResult(detections.toString());
    }
}
