package com.albenex.pss.mediaserver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Finds what a media request asks for: parses its parameters and looks up the session and
 * resource named by its path, for the media servlet.
 */
public interface MediaRequestResourceProvider {

    /**
     * Called when the servlet starts, with its executor for periodic work.
     */
    void init(ScheduledExecutorService executor);

    void shutdown();

    MediaRequestQueryParams createQueryParams();

    /**
     * Whether media requests must carry the session cookie (cross-origin responses then allow
     * credentials).
     */
    boolean requireCookies();

    /**
     * Looks up the resource named by the path elements (before the form) and passes the result
     * to the receiver exactly once, perhaps on another thread.
     */
    void findResource(List<String> pathElements, HttpServletRequest request, MediaRequestQueryParams params,
            MediaResourceForm form, MediaRequestResourceReceiver resourceReceiver);

    /**
     * The executor media sources run their file work on.
     */
    Executor getMediaExecutor();

    /**
     * The origin allowed on error responses to requests without an Origin header; null for none.
     */
    default String getErrorAllowOrigin() {
        return null;
    }
}
