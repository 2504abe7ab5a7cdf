/*
 * Describes what the recording service supports as XML attributes of one element, bound by JAXB
 * through the fields: Boolean flags, an integer job limit, two float limits and a list of
 * encodings. Wrapper fields are omitted when null, but the two primitive float fields always
 * appear in the output, as 0.0 if never set.
 */
package org.onvif.ver10.recording.wsdl;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the recording service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {

    @XmlAttribute(name = "DynamicRecordings")
    protected Boolean dynamicRecordings;

    @XmlAttribute(name = "DynamicTracks")
    protected Boolean dynamicTracks;

    /**
     * XmlList packs the whole list into this one attribute as a space-separated string, so the
     * entries one and two become the value "one two". An entry that itself contains a space splits
     * into two entries when the XML is read back.
     */
    @XmlAttribute(name = "Encoding")
    @XmlList
    protected List<String> encoding;

    @XmlAttribute(name = "MaxRate")
    protected float maxRate;

    @XmlAttribute(name = "MaxRecordings")
    protected float maxRecordings;

    @XmlAttribute(name = "MaxRecordingJobs")
    protected Integer maxRecordingJobs;

    @XmlAttribute(name = "Options")
    protected Boolean options;

    @XmlAttribute(name = "MetadataRecording")
    protected Boolean metadataRecording;

    public void setDynamicRecordings(Boolean value) {
        this.dynamicRecordings = value;
    }

    public void setDynamicTracks(Boolean value) {
        this.dynamicTracks = value;
    }

    /** The live list; add to it to set the value. */
    public List<String> getEncoding() {
        // The list is created on first access, so the getter never returns null. Until something
        // calls it, the field stays null and the attribute is left out.
        if (encoding == null) {
            encoding = new ArrayList<>();
        }
        return encoding;
    }

    public void setMaxRate(float value) {
        this.maxRate = value;
    }

    public void setMaxRecordings(float value) {
        this.maxRecordings = value;
    }

    public void setMaxRecordingJobs(Integer value) {
        this.maxRecordingJobs = value;
    }

    public void setOptions(Boolean value) {
        this.options = value;
    }

    public void setMetadataRecording(Boolean value) {
        this.metadataRecording = value;
    }
}
