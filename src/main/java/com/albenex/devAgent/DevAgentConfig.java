package com.albenex.devAgent;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * How a device agent connects to the server and what it offers: server, credentials, HTTP client,
 * agent id and type, extra capabilities and command handlers, and optional features.
 */
public class DevAgentConfig {
   public URI server;
   public String apiKey;
   public String apiSecret;
   public DevAgentHttpClient httpClient;
   public String did;
   /** The agent type reported at registration; null reports "devagent". */
   public String agentType;
   /** Extra registration data, as opaque JSON merged into the registration. */
   public String agentOpaque;
   public List<String> additionalCapabilities;
   /** Handlers of extra command types, by command type name. */
   public Map<String, DevAgentAdditionalCommandHandler> additionalCommands;
   public boolean noUpgrade;
   public boolean allowFactoryReset;
   public boolean singleEndpoint;
   public boolean useBlePairingDb;
   public DevAgentAttachmentListener attachmentListener;
}
