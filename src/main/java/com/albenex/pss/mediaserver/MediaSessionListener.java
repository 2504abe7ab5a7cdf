package com.albenex.pss.mediaserver;

/**
 * Told when a media session ends in a resource store, so that anything cached for it can go.
 */
public interface MediaSessionListener {

    void sessionGone(int sessionNumber);
}
