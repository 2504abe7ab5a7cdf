package com.albenex.pss.mediaserver;

/**
 * Chooses the media server ({@link MediaSessionRequestHandler}) that takes the media sessions of API
 * sessions. The web server adds the handler of the media servlet of this process when it starts
 * serving and clears it when it stops; a manager may also know other media servers (grid workers).
 */
public interface MediaSessionRequestManager {

    /**
     * The handler to give media sessions to now, or null when no media server is available.
     */
    MediaSessionRequestHandler getHandler();

    /**
     * The media servlet of this process is serving: it may take media sessions.
     */
    void addLocalHandler();

    /**
     * The media servlet of this process stopped serving: it takes no more media sessions.
     */
    void clearLocalHandler();
}
