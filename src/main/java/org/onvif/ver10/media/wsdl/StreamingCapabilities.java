/*
 * Reports three optional streaming transport flags as XML attributes of one element, bound by JAXB
 * through the fields. Underscored attribute names such as RTP_RTSP_TCP map to fields and setters
 * without the underscores, so a search by XML name has to go through the annotations. A null flag
 * is omitted on output.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The streaming capabilities of the media service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamingCapabilities")
public class StreamingCapabilities {

    @XmlAttribute(name = "RTP_TCP")
    protected Boolean rtpTcp;

    @XmlAttribute(name = "RTP_RTSP_TCP")
    protected Boolean rtpRtspTcp;

    @XmlAttribute(name = "NonAggregateControl")
    protected Boolean nonAggregateControl;

    public void setRTPTCP(Boolean value) {
        this.rtpTcp = value;
    }

    public void setRTPRTSPTCP(Boolean value) {
        this.rtpRtspTcp = value;
    }

    public void setNonAggregateControl(Boolean value) {
        this.nonAggregateControl = value;
    }
}
