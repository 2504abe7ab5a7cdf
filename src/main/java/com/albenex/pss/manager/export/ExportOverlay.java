package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.ThemeResource;

/**
 * The image laid over exported video (the theme's export overlay resource, a PNG or an animated
 * PNG), when the export asks for it.
 */
public class ExportOverlay {

    /** The overlay image formats ffmpeg is given. */
    public enum Format {
        PNG(true),
        APNG(false);

        private final boolean still;

        Format(boolean still) {
            this.still = still;
        }

        public boolean isStill() {
            return still;
        }

        /** The format of a MIME type; null when not an overlay format. */
        public static Format forMimeType(String mimeType) {
            if (mimeType == null) {
                return null;
            }
            return switch (mimeType.toLowerCase()) {
                case "image/png" -> PNG;
                case "image/apng", "image/vnd.mozilla.apng" -> APNG;
                default -> null;
            };
        }
    }

    private final boolean enabled;
    private final Format format;
    private final ThemeResource resource;

    public ExportOverlay(boolean enabled, Format format, ThemeResource resource) {
        this.enabled = enabled && format != null && resource != null;
        this.format = format;
        this.resource = resource;
    }

    public static ExportOverlay none() {
        return new ExportOverlay(false, null, null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Format getFormat() {
        return format;
    }

    public ThemeResource getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return "ExportOverlay{" + (enabled ? format : "off") + "}";
    }
}
