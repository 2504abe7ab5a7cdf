package com.albenex.pss.onvif.topics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The tns1:DeviceSource node of the ONVIF topic set the event service publishes; its child topics are
 * carried as elements. Registered with the XML binding so event properties containing it can be
 * written.
 */
@XmlRootElement(name = "DeviceSource", namespace = "http://www.onvif.org/ver10/topics")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceSourceTopic {

    /** Marks the node as a topic (wstop:topic="true"). */
    @XmlAttribute(name = "topic", namespace = "http://docs.oasis-open.org/wsn/t-1")
    public Boolean topic;

    @XmlAnyElement(lax = true)
    public List<Object> children = new ArrayList<>();
}
