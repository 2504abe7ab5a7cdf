/*
 * Turns a model AgentConfiguration into a flat copy of its API host, port, SSL flag, key, secret
 * and feed strategy for the web API. The constructor reads each getter once. It maps the model's
 * strategy enum onto this class's own enum, which adds a DEFAULT value.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.model.AgentConfiguration;

public class AgentConfigurationAdto {

    public String apiHost;
    public Integer apiPort;
    public Boolean apiSsl;
    public String apiKey;
    public String apiSecret;
    public AgentFeedStrategyOption apiAgentFeedStrategy;

    public enum AgentFeedStrategyOption {
        DEFAULT, LONG_POLL, WEB_SOCKET
    }

    @SuppressWarnings("unused")
    protected AgentConfigurationAdto() {
        //  Default ctor needed for serialization frameworks.
    }

    public AgentConfigurationAdto(AgentConfiguration ac) {
        this.apiHost = ac.getApiHost();
        this.apiPort = ac.getApiPort();
        this.apiSsl = ac.getApiSsl();
        this.apiKey = ac.getApiKey();
        this.apiSecret = ac.getApiSecret();
        this.apiAgentFeedStrategy = toAgentFeedStrategyOption(ac.getApiAgentFeedStrategy());
    }

    /**
     * A null model strategy becomes DEFAULT. The switch has no default branch, so it compiles only
     * while it names every constant of AgentConfiguration.AgentFeedStrategy.
     */
    private static AgentFeedStrategyOption toAgentFeedStrategyOption(AgentConfiguration.AgentFeedStrategy strategy) {
        if (strategy == null) {
            return AgentFeedStrategyOption.DEFAULT;
        } else return switch (strategy) {
            case LONG_POLL -> AgentFeedStrategyOption.LONG_POLL;
            case WEB_SOCKET -> AgentFeedStrategyOption.WEB_SOCKET;
        };
    }
}
