/*
 * Holds a serializable snapshot of a media conversion outcome, with the video and audio stream
 * dispositions and a failure flag, which the nested user type lets be stored as JSON. Equality and
 * hashing compare these three fields by value.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

import java.io.Serializable;
import java.util.Objects;

public class ConversionInfoAdto implements Serializable {

    private static final long serialVersionUID = 2617347601150946805L;
    /**
     * Both dispositions stay UNKNOWN when the object is built by the no-argument constructor or
     * from null conversion info.
     */
    public MediaFileConversionInfo.StreamDisposition videoDisposition = MediaFileConversionInfo.StreamDisposition.UNKNOWN;
    public MediaFileConversionInfo.StreamDisposition audioDisposition = MediaFileConversionInfo.StreamDisposition.UNKNOWN;
    public boolean conversionFailed;

    /**
     * Default constructor required for deserialization.
     */
    public ConversionInfoAdto() {
    }

    public ConversionInfoAdto(MediaFileConversionInfo conversionInfo) {
        // A null argument keeps the defaults: both dispositions UNKNOWN and conversionFailed
        // false.
        if (conversionInfo != null) {
            this.videoDisposition = conversionInfo.video;
            this.audioDisposition = conversionInfo.audio;
            this.conversionFailed = conversionInfo.conversionFailed;
        }
    }

    /**
     * User type for {@link ConversionInfoAdto}, used to allow the type to be
     * stored using JSON.
     */
    public static class ConversionInfoAdtoUserType extends JsonUserType<ConversionInfoAdto> {

        public ConversionInfoAdtoUserType() {
            super(ConversionInfoAdto.class);
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConversionInfoAdto that = (ConversionInfoAdto) o;
        return videoDisposition == that.videoDisposition && audioDisposition == that.audioDisposition
                && conversionFailed == that.conversionFailed;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects give equal hashes.
        return Objects.hash(videoDisposition, audioDisposition, conversionFailed);
    }
}
