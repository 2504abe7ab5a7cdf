package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.RtspOutputIp;

/**
 * Web API JSON for one address of the RTSP server's multi-address mode: the address, the parent
 * interface's MAC, the MAC used for it, and the range of output channels it serves.
 */
public class RtspOutputIpAdto {

    public String address;
    public String parentMac;
    public String mac;
    public int assignedStart;
    public int assignedEnd;

    public RtspOutputIpAdto() {
    }

    public RtspOutputIpAdto(String address, String parentMac, String mac, int assignedStart, int assignedEnd) {
        this.address = address;
        this.parentMac = parentMac;
        this.mac = mac;
        this.assignedStart = assignedStart;
        this.assignedEnd = assignedEnd;
    }

    /** The API form of a stored output address. */
    public RtspOutputIpAdto(RtspOutputIp outputIp) {
        this(outputIp.getAddress(), outputIp.getParentMac(), outputIp.getMac(), outputIp.getAssignedStart(), outputIp.getAssignedEnd());
    }
}
