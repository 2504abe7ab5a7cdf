/*
 * Reports two optional replay flags, ReversePlayback and RTP_RTSP_TCP, as XML attributes of one
 * element bound through the fields. A null flag is left out when marshalled.
 */
package org.onvif.ver10.replay.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The capabilities of the replay service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {

    @XmlAttribute(name = "ReversePlayback")
    protected Boolean reversePlayback;

    @XmlAttribute(name = "RTP_RTSP_TCP")
    protected Boolean rtpRtspTcp;

    public void setReversePlayback(Boolean value) {
        this.reversePlayback = value;
    }

    public void setRTPRTSPTCP(Boolean value) {
        this.rtpRtspTcp = value;
    }
}
