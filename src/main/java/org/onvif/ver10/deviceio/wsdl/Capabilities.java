/*
 * Reports how many video sources, video outputs, audio sources, audio outputs and relay outputs
 * there are, as integer XML attributes of one element bound by JAXB through the fields. Each count
 * is an Integer wrapper, so null omits the attribute while 0 is written as 0, which keeps zero and
 * not-stated apart. The setters store values as given, so a negative count would be written out
 * unchanged.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the device IO service: how many sources, outputs and relays it has.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {

    @XmlAttribute(name = "VideoSources")
    protected Integer videoSources;

    @XmlAttribute(name = "VideoOutputs")
    protected Integer videoOutputs;

    @XmlAttribute(name = "AudioSources")
    protected Integer audioSources;

    @XmlAttribute(name = "AudioOutputs")
    protected Integer audioOutputs;

    @XmlAttribute(name = "RelayOutputs")
    protected Integer relayOutputs;

    public void setVideoSources(Integer value) {
        this.videoSources = value;
    }

    public void setVideoOutputs(Integer value) {
        this.videoOutputs = value;
    }

    public void setAudioSources(Integer value) {
        this.audioSources = value;
    }

    public void setAudioOutputs(Integer value) {
        this.audioOutputs = value;
    }

    public void setRelayOutputs(Integer value) {
        this.relayOutputs = value;
    }
}
