/*
 * Public-field JSON holder for an open response: connect and server host and port pairs, SSL and
 * proxy flags, an API key and secret, plus device location and dock controller objects, with no
 * behaviour of its own.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;

public class DevagentOpenResponseAdto {
    public String connectHost;
    public int connectPort;
    
    public String serverHost;
    public int serverPort;
    
    public boolean ssl;
    public boolean serverHostUseAcsIp;
    
    public String apiKey;
    public String apiSecret;
    
    public boolean permissiveProxy;
    
    public ExternalAgentDeviceLocationAdto location;
    
    public DockControllerLocationAdto dockController;
}
