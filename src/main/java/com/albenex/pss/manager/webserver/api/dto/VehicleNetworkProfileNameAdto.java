package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class VehicleNetworkProfileNameAdto {
}
