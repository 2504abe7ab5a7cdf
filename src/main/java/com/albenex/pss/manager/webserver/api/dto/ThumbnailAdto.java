package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the thumbnail of a media item that is shown as text (from the configured
 * thumbnail expression): which kind of item it stands for, and the text in markdown.
 */
public class ThumbnailAdto {

    /** What the thumbnail text stands for; the client picks the background from it. */
    public enum ThumbnailExpressionType {
        VIDEO,
        AUDIO,
        IMAGE,
        /** The media is not available on this server. */
        UNAVAILABLE,
        /** No thumbnail could be made. */
        ERROR;

        public static ThumbnailExpressionType fromMediaType(VideoFileMediaType mediaType, boolean available) {
            if (!available) {
                return UNAVAILABLE;
            }
            if (mediaType == null) {
                return VIDEO;
            }
            return switch (mediaType) {
                case VIDEO -> VIDEO;
                case AUDIO -> AUDIO;
                case IMAGE -> IMAGE;
            };
        }
    }

    public ThumbnailExpressionType expressionType;
    public String text;

    public ThumbnailAdto() {
    }

    public ThumbnailAdto(ThumbnailExpressionType expressionType, String text) {
        this.expressionType = expressionType;
        this.text = text;
    }
}
