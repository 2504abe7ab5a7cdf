/*
 * Polls one queue on a daemon thread that the constructor starts. It parses each message as a
 * transcoder job notification and passes it to every registered handler. Handlers may be added or
 * removed from other threads while the loop runs. Each message is deleted after the handlers run,
 * whether or not it parsed or a handler threw. shutdown clears the running flag and interrupts the
 * thread; other errors are logged and retried after ten seconds.
 */
package com.albenex.pss.manager.logic.computeranalysis.sqs;

import com.albenex.pss.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;

/**
 * Reads the notification queue on a thread of its own (long polling) and hands each transcoder
 * job notification to the registered handlers; messages are deleted once handled.
 */
public class SqsQueueNotificationWorker {

    private static final Log LOG = Log.makeLog();

    private final SqsClient sqsClient;
    private final String queueUrl;
    /**
     * Copy-on-write lets the poll thread iterate while other threads add or remove handlers,
     * without locking.
     */
    private final List<JobStatusNotificationHandler> handlers = new CopyOnWriteArrayList<>();
    private final Thread thread;
    /**
     * Volatile so the poll thread sees the write made in shutdown.
     */
    private volatile boolean running = true;

    public SqsQueueNotificationWorker(SqsClient sqsClient, String queueUrl) {
        this.sqsClient = sqsClient;
        this.queueUrl = queueUrl;
        this.thread = new Thread(this::run, "aws-sqs-notifications");
        // A daemon thread does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    public void addHandler(JobStatusNotificationHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(JobStatusNotificationHandler handler) {
        handlers.remove(handler);
    }

    public void shutdown() {
        running = false;
        thread.interrupt();
    }

    private void run() {
        while (running) {
            try {
                // Long polling: each call waits up to 20 seconds for messages and returns at most
                // 10.
                List<Message> messages = sqsClient.receiveMessage(ReceiveMessageRequest.builder().queueUrl(queueUrl)
                        .waitTimeSeconds(20).maxNumberOfMessages(10).build()).messages();
                for (Message m : messages) {
                    JobStatusNotification n = JobStatusNotification.parse(m.body());
                    if (n != null) {
                        for (JobStatusNotificationHandler h : handlers) {
                            try {
                                // A handler's runtime exception is logged and the remaining
                                // handlers still run.
                                h.handle(n);
                            } catch (RuntimeException e) {
                                LOG.error(e, "Handling %s", n);
                            }
                        }
                    }
                    // If an exception escapes before this delete, the message stays in the queue
                    // and can be received again later.
                    sqsClient.deleteMessage(DeleteMessageRequest.builder().queueUrl(queueUrl).receiptHandle(m.receiptHandle()).build());
                }
            } catch (Throwable t) {
                // An interrupt from shutdown usually surfaces as an exception here, and the flag
                // tells it apart from a real failure.
                if (!running) {
                    break;
                }
                LOG.error(t, "Reading notification queue %s", queueUrl);
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    // An interrupt during the ten-second back-off ends the loop.
                    break;
                }
            }
        }
    }
}
