package com.albenex.pss.manager.model.download;

/** SKELETON */
public class PssQBoxProcessor {
    public static class PssFooterDataChunk {
    }
    public static class PssHeaderDataChunk {
    }
    public static class QBoxDataChunk {
    }
}
