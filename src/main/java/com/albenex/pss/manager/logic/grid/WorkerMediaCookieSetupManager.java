package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;

/**
 * On a media worker, turns a media cookie set-up token issued by the core into the media session
 * cookie value by asking the core, blocking until it answers.
 */
public class WorkerMediaCookieSetupManager extends BaseBlockingWorkerHelper<MediaSessionCookieSetupRespMsg> {

    public WorkerMediaCookieSetupManager(GridWorkerWebSocket clientSocket) {
        super(clientSocket);
    }

    /** The cookie value, or null when the core does not know the token. */
    public String getMediaSessionCookieValue(String token, boolean crossOrigin, boolean secureCookie) throws BlockingRequestInterrupted {
        MediaSessionCookieSetupReqMsg req = new MediaSessionCookieSetupReqMsg();
        req.token = token;
        req.crossOrigin = crossOrigin;
        req.secureCookie = secureCookie;
        return sendAndWaitForResponse(GridMessageType.MEDIA_COOKIE_REQ, req).cookieValue;
    }
}
