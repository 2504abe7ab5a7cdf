/*
 * Builds the AWS SDK clients the computer analysis service uses, each from static credentials made
 * of the key and secret and from the named region. It also wraps an async S3 client in a transfer
 * manager that runs on a given executor. subscribeQueue wires the notification topic to a queue:
 * it looks up the queue's ARN, grants the topic permission to send to it and then subscribes it.
 * The worker method creates the queue reader, which starts polling at once.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.manager.logic.computeranalysis.sqs.SqsQueueNotificationWorker;

import java.util.Map;
import java.util.concurrent.Executor;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elastictranscoder.ElasticTranscoderClient;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.SubscribeRequest;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.SetQueueAttributesRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

/**
 * Makes the AWS clients the analysis service uses, from the settings' key, secret and region, and
 * joins the notification queue to the topic.
 */
public class AWSServiceFactory {

    /**
     * Every client gets fixed credentials, so a changed key or secret needs newly built clients.
     */
    private static StaticCredentialsProvider credentials(String apiKey, String apiSecret) {
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(apiKey, apiSecret));
    }

    public S3AsyncClient s3Client(String apiKey, String apiSecret, String region) {
        // Each call builds a new client and the factory keeps no reference to it, so the caller
        // owns it and must close it.
        return S3AsyncClient.builder().credentialsProvider(credentials(apiKey, apiSecret)).region(Region.of(region)).build();
    }

    public S3TransferManager transferManager(S3AsyncClient s3Client, Executor executor) {
        // The transfer manager runs its work on the given executor rather than one of its own.
        return S3TransferManager.builder().s3Client(s3Client).executor(executor).build();
    }

    public SnsClient snsClient(String apiKey, String apiSecret, String region) {
        return SnsClient.builder().credentialsProvider(credentials(apiKey, apiSecret)).region(Region.of(region)).build();
    }

    public SqsClient sqsClient(String apiKey, String apiSecret, String region) {
        return SqsClient.builder().credentialsProvider(credentials(apiKey, apiSecret)).region(Region.of(region)).build();
    }

    public ElasticTranscoderClient transcoderClient(String apiKey, String apiSecret, String region) {
        return ElasticTranscoderClient.builder().credentialsProvider(credentials(apiKey, apiSecret)).region(Region.of(region)).build();
    }

    public RekognitionClient rekognitionClient(String apiKey, String apiSecret, String region) {
        return RekognitionClient.builder().credentialsProvider(credentials(apiKey, apiSecret)).region(Region.of(region)).build();
    }

    /**
     * Subscribes the queue to the topic and lets the topic send to the queue (the queue's policy).
     */
    public void subscribeQueue(SnsClient snsClient, SqsClient sqsClient, String topicArn, String queueUrl) {
        // The policy and the subscription both name the queue by its ARN, not by its URL, so the
        // ARN is fetched first.
        String queueArn = sqsClient.getQueueAttributes(GetQueueAttributesRequest.builder().queueUrl(queueUrl)
                .attributeNames(QueueAttributeName.QUEUE_ARN).build()).attributes().get(QueueAttributeName.QUEUE_ARN);
        // Allows only the SNS service to send messages, and only those whose source ARN is this
        // topic. Setting the attribute replaces any policy the queue already had.
        String policy = "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Principal\":{\"Service\":\"sns.amazonaws.com\"},"
                + "\"Action\":\"sqs:SendMessage\",\"Resource\":\"" + queueArn + "\",\"Condition\":{\"ArnEquals\":{\"aws:SourceArn\":\""
                + topicArn + "\"}}}]}";
        // Set before subscribing so the topic is allowed to deliver as soon as the subscription
        // exists.
        sqsClient.setQueueAttributes(SetQueueAttributesRequest.builder().queueUrl(queueUrl)
                .attributes(Map.of(QueueAttributeName.POLICY, policy)).build());
        // Deliveries arrive wrapped in the topic's envelope, and JobStatusNotification.parse
        // unwraps it through its Message field.
        snsClient.subscribe(SubscribeRequest.builder().topicArn(topicArn).protocol("sqs").endpoint(queueArn).build());
    }

    public SqsQueueNotificationWorker sqsQueueNotificationWorker(SqsClient sqsClient, String queueUrl) {
        // The worker's constructor starts its polling thread, so the queue is read from this call
        // on.
        return new SqsQueueNotificationWorker(sqsClient, queueUrl);
    }
}
