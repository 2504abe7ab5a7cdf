package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class DeviceIssueResolutionAdo {
    public H3T.DeviceIssueResolutionAdo_resolution resolution;
    public DeviceIssueResolutionAdo() {
    }
}
