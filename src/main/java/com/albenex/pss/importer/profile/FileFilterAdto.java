package com.albenex.pss.importer.profile;

import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Import profile settings for one kind of imported file: fields its metadata must have, renames
 * of its metadata keys (applied after the profile's own), whether its type is probed, and forced
 * handling of its audio and video streams.
 */
public class FileFilterAdto implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement public List<String> mandatory;
    @XmlElement public Map<String, String> keyMap;
    /** probe the file type even if it is not a media type (or not even if it is); null for the default */
    @XmlElement public Boolean forceProbe;
    @XmlElement public MediaFileConversionInfo.StreamDisposition forceAudioStreamDisposition;
    @XmlElement public MediaFileConversionInfo.StreamDisposition forceVideoStreamDisposition;
}
