package com.albenex.pss.manager.logic.computeranalysis.sqs;

/** Told of each transcoder job notification the queue delivers. */
@FunctionalInterface
public interface JobStatusNotificationHandler {
    void handle(JobStatusNotification notification);
}
