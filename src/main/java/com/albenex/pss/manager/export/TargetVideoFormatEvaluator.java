package com.albenex.pss.manager.export;

/**
 * Chooses the media format an export (or one of its clips) is written in.
 */
public interface TargetVideoFormatEvaluator {

    TargetVideoFormat get();
}
