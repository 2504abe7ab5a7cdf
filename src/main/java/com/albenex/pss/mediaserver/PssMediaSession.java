package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.MediaSessionId;

import java.util.HashMap;
import java.util.Map;

/**
 * A media session as held by a media server: the resources loaded for it from the resource store
 * (with their annotations by id) and the secret requests must prove, learnt from the first
 * resource loaded.
 */
public class PssMediaSession extends MediaSession {

    private final int number;
    private final boolean allowCaching;
    private final Map<String, PssMediaResource> resources = new HashMap<>();
    private final Map<String, String> annotations = new HashMap<>();
    private String secret;
    private String origin;

    public PssMediaSession(int number, InitSettings initSettings) {
        this.number = number;
        this.allowCaching = initSettings == null || initSettings.getMediaServerCaching();
    }

    public int getNumber() {
        return number;
    }

    public synchronized PssMediaResource findResource(String name) {
        return resources.get(name);
    }

    /**
     * @return the annotation with the id, or null when none is loaded
     */
    public AnnotationConfig findAnnotation(String annotationId) {
        String json;
        synchronized (this) {
            json = annotations.get(annotationId);
        }
        return json == null ? null : AnnotationConfig.parse(json);
    }

    /**
     * Adds (or replaces) a resource loaded from the store, with its annotations; the session takes
     * its secret and origin from it.
     */
    public void add(MediaResourceDto dto, FileStoreFileRefResolver resolver) throws FileStoreUnavailableException {
        PssMediaResource resource = PssMediaResource.fromDto(dto, resolver);
        synchronized (this) {
            secret = dto.sessionSecret;
            if (dto.origin != null) {
                origin = dto.origin;
            }
            resources.put(dto.name, resource);
            if (dto.annotations != null) {
                annotations.putAll(dto.annotations);
            }
        }
    }

    /**
     * True when the request's secret is the session's.
     */
    public synchronized boolean checkAuth(MediaSessionId sessionId) {
        return sessionId != null && secret != null && sessionId.number == number && secret.equals(sessionId.secret);
    }

    @Override
    public boolean allowCaching() {
        return allowCaching;
    }

    @Override
    public synchronized String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
