/*
 * Reports three optional media2 streaming flags as XML attributes of one element, bound by JAXB
 * through the fields. It shares RTP_RTSP_TCP and NonAggregateControl with the ver10 streaming
 * class but has RTSPStreaming in place of RTP_TCP, and it sits in a different namespace, so the
 * two classes are not interchangeable. A null flag is omitted.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The streaming capabilities of the media2 service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamingCapabilities")
public class StreamingCapabilities {

    @XmlAttribute(name = "RTSPStreaming")
    protected Boolean rtspStreaming;

    @XmlAttribute(name = "RTP_RTSP_TCP")
    protected Boolean rtpRtspTcp;

    @XmlAttribute(name = "NonAggregateControl")
    protected Boolean nonAggregateControl;

    public void setRTSPStreaming(Boolean value) {
        this.rtspStreaming = value;
    }

    public void setRTPRTSPTCP(Boolean value) {
        this.rtpRtspTcp = value;
    }

    public void setNonAggregateControl(Boolean value) {
        this.nonAggregateControl = value;
    }
}
