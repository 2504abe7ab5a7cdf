package com.albenex.pss.manager.logic.computeranalysis;

import java.util.Objects;

/**
 * The settings of the cloud computer analysis service: whether it is on, the credentials and
 * region, the bucket (and path in it) that receives the videos, the bucket for transcoded videos
 * (or the input one when they share it) and the roles the transcoder and the recognition service
 * act under.
 */
public class ComputerAnalysisSettings {

    /** A bucket and the path in it. */
    public static class BucketParams {
        public String bucketName;
        public String path;

        public BucketParams() {
        }

        public BucketParams(String bucketName, String path) {
            this.bucketName = bucketName;
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BucketParams b && Objects.equals(bucketName, b.bucketName) && Objects.equals(path, b.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(bucketName, path);
        }
    }

    public boolean enabled;
    public String apiKey;
    public String apiSecret;
    public String region;
    public BucketParams inputParams;
    public BucketParams outputParams;
    /** true when transcoded videos go to the input bucket and path */
    public boolean sharesInOutParams;
    public String transcoderRoleArn;
    public String rekognitionRoleArn;

    public String getInputBucket() {
        return inputParams == null ? null : inputParams.bucketName;
    }

    public String getOutputBucket() {
        return sharesInOutParams || outputParams == null ? getInputBucket() : outputParams.bucketName;
    }

    /** Whether the other settings put the data elsewhere (so what is stored now has to go). */
    public boolean regionBucketOrPathChanged(ComputerAnalysisSettings other) {
        return !Objects.equals(region, other.region) || !Objects.equals(inputParams, other.inputParams)
                || sharesInOutParams != other.sharesInOutParams
                || (!sharesInOutParams && !Objects.equals(outputParams, other.outputParams));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComputerAnalysisSettings s && enabled == s.enabled && sharesInOutParams == s.sharesInOutParams
                && Objects.equals(apiKey, s.apiKey) && Objects.equals(apiSecret, s.apiSecret) && Objects.equals(region, s.region)
                && Objects.equals(inputParams, s.inputParams) && Objects.equals(outputParams, s.outputParams)
                && Objects.equals(transcoderRoleArn, s.transcoderRoleArn) && Objects.equals(rekognitionRoleArn, s.rekognitionRoleArn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, apiKey, region, inputParams, outputParams, sharesInOutParams, transcoderRoleArn, rekognitionRoleArn);
    }
}
