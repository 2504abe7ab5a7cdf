/*
 * Serves WebSocket upgrades for the session feed on Jetty, using a servlet mapping setup that it
 * builds itself. During init it reads the context's WebSocketComponents, creates its own
 * WebSocketMappings and copies timeout and size init parameters into a customizer. It then passes
 * that customizer to configure, which installs one creator at "/". Each request is first filtered
 * by address function and then handed to the base service. The creator authenticates through the
 * existing HTTP session and reads activeTime and serverStateSub from the query string. It then
 * asks the feeds logic for a manager for that session, which produces the listener. The mappings
 * and components fields are shared by init, the inner factory class and destroy, so the factory
 * methods work only after setupMappings has assigned them.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.api.feed.WebsocketFeedController;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Set;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.internal.DelegatedServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.internal.DelegatedServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.internal.JettyServerFrameHandlerFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.core.Configuration;
import org.eclipse.jetty.websocket.core.WebSocketComponents;
import org.eclipse.jetty.websocket.core.server.FrameHandlerFactory;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.core.server.WebSocketCreator;
import org.eclipse.jetty.websocket.core.server.WebSocketMappings;

/**
 *
 * This class overrides JettyWebSocketServlet so that when configure is called, the FrameHandlerFactory can be set, and
 * also allow the webSocketServletFactory to be configurable.
 *
 */
public class PssWebServiceWebSocketFeedServlet extends JettyWebSocketServlet {

    private static final long serialVersionUID = 8991854561081844626L;
    private static final Log LOG = Log.makeLog();
    /**
     * The list of address functions accepted by service. A request that arrives on an address
     * whose function is neither WEB nor DEVICE stops there and never reaches the WebSocket
     * upgrade.
     */
    private static final WebServerConfig.AddressFunction[] ADDRESS_FUNCTIONS = {
        WebServerConfig.AddressFunction.WEB,
        WebServerConfig.AddressFunction.DEVICE
    };

    /**
     * A single customizer serves two roles. It is the JettyWebSocketServletFactory that configure
     * receives, and it is also the ConfigurationCustomizer passed with each mapping in addMapping.
     * Limits set on it therefore belong to the feed mapping.
     */
    private final transient CustomizedWebSocketServletFactory customizer = new CustomizedWebSocketServletFactory();
    /**
     * Built in setupMappings and null until then. destroy checks for null before clearing it.
     */
    private transient WebSocketMappings mappings;
    /**
     * Taken from the servlet context attribute named after the WebSocketComponents class.
     * getAvailableExtensionNames reads its extension registry.
     */
    private transient WebSocketComponents components;
    /**
     * Filled lazily by getLogic from a servlet context attribute.
     */
    private transient Logic logic;

    /**
     * super.init runs first, so the base setup is complete before the mappings are built here. Any
     * failure in setupMappings is wrapped in ServletException, which takes the servlet out of
     * service. This includes a NumberFormatException from a non-numeric init parameter.
     */
    @Override
    public void init() throws ServletException {
        super.init();
        try {
            setupMappings();
        } catch (Throwable t) {
            throw new ServletException(t);
        }
    }

    /**
     * Fails fast with IllegalStateException when no JettyServerFrameHandlerFactory is registered
     * on the context. Because addMapping calls this, the error surfaces while configure runs
     * during init.
     */
    private FrameHandlerFactory getFactory() {
        JettyServerFrameHandlerFactory frameHandlerFactory = JettyServerFrameHandlerFactory.getFactory(getServletContext());
        if (frameHandlerFactory == null) {
            throw new IllegalStateException(JettyServerFrameHandlerFactory.class.getSimpleName() + " not found");
        }
        return frameHandlerFactory;
    }

    /**
     * Each optional parameter is parsed as given and copied into the customizer. For example,
     * idleTimeout=30000 becomes a Duration of 30 seconds. The order matters: configure runs last,
     * so its fixed idle timeout and text size override idleTimeout, maxIdleTime and
     * maxTextMessageSize.
     */
    private void setupMappings() {
        ServletContext servletContext = getServletContext();
        // There is no null check. The attribute must already be on the context when init runs.
        components = (WebSocketComponents) servletContext.getAttribute(WebSocketComponents.class.getName());
        mappings = new WebSocketMappings(components);

        // idleTimeout wins. maxIdleTime is read only when idleTimeout is absent, and logs a
        // deprecation warning when it is used.
        String max = getInitParameter("idleTimeout");
        if (max == null) {
            max = getInitParameter("maxIdleTime");
            if (max != null) {
                LOG.warn("'maxIdleTime' init param is deprecated, use 'idleTimeout' instead");
            }
        }
        if (max != null) {
            customizer.setIdleTimeout(Duration.ofMillis(Long.parseLong(max)));
        }
        max = getInitParameter("maxTextMessageSize");
        if (max != null) {
            customizer.setMaxTextMessageSize(Long.parseLong(max));
        }
        max = getInitParameter("maxBinaryMessageSize");
        if (max != null) {
            customizer.setMaxBinaryMessageSize(Long.parseLong(max));
        }
        max = getInitParameter("inputBufferSize");
        if (max != null) {
            customizer.setInputBufferSize(Integer.parseInt(max));
        }
        max = getInitParameter("outputBufferSize");
        if (max != null) {
            customizer.setOutputBufferSize(Integer.parseInt(max));
        }
        // maxFrameSize wins over maxAllowedFrameSize. Unlike maxIdleTime, this fallback gives no
        // warning.
        max = getInitParameter("maxFrameSize");
        if (max == null) {
            max = getInitParameter("maxAllowedFrameSize");
        }
        if (max != null) {
            customizer.setMaxFrameSize(Long.parseLong(max));
        }
        // Boolean.parseBoolean treats anything but a case-insensitive "true" as false. A misspelt
        // value therefore turns auto-fragmenting off instead of failing.
        String autoFragment = getInitParameter("autoFragment");
        if (autoFragment != null) {
            customizer.setAutoFragment(Boolean.parseBoolean(autoFragment));
        }
        configure(customizer);
    }

    /**
     * The mappings built in init are cleared before the base cleanup runs. The null check covers
     * an init that failed before mappings was assigned.
     */
    @Override
    public void destroy() {
        if (mappings != null) {
            mappings.clear();
        }
        super.destroy();
    }

    /**
     * The address check runs before super.service, so a rejected request never starts an upgrade.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Requests arriving on an address with the wrong function are rejected here.
        if (PssWebUtil.rejectRequestIfWrongFunction(req, resp, ADDRESS_FUNCTIONS)) {
           return;
        }

        super.service(req, resp);
    }

    /**
     * Adapts the outer mappings to the JettyWebSocketServletFactory API that configure uses.
     * register and setCreator both end in addMapping at "/".
     */
    private class CustomizedWebSocketServletFactory extends Configuration.ConfigurationCustomizer implements JettyWebSocketServletFactory {
        public Set<String> getAvailableExtensionNames() {
            return components.getExtensionRegistry().getAvailableExtensionNames();
        }

        @Override
        public void addMapping(String pathSpec, JettyWebSocketCreator creator) {
            // The Jetty-level creator is wrapped in WrappedJettyCreator so that getMapping can
            // unwrap it later. This customizer is passed with it to carry the configured limits.
            mappings.addMapping(WebSocketMappings.parsePathSpec(pathSpec), new WrappedJettyCreator(creator), getFactory(), this);
        }

        /**
         * A missing no-arg constructor fails at once as RuntimeException. A failure when creating
         * an instance during an upgrade only prints the stack trace and returns null from the
         * creator.
         */
        public void register(Class<?> endpointClass) {
            Constructor<?> constructor;
            try {
                constructor = endpointClass.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            JettyWebSocketCreator creator = (req, resp) -> {
                try {
                    return constructor.newInstance();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            };
            addMapping("/", creator);
        }

        @Override
        public void setCreator(JettyWebSocketCreator creator) {
            // Maps the creator at the root path. configure installs the feed creator this way.
            addMapping("/", creator);
        }

        /**
         * Gives back the original creator only for mappings made through addMapping. A creator of
         * another type, or a null lookup result, gives null.
         */
        public JettyWebSocketCreator getMapping(String pathSpec) {
            WebSocketCreator creator = mappings.getWebSocketCreator(WebSocketMappings.parsePathSpec(pathSpec));
            if (creator instanceof WrappedJettyCreator) {
                return ((WrappedJettyCreator)creator).getJettyWebSocketCreator();
            }
            return null;
        }

        public boolean removeMapping(String pathSpec) {
            return mappings.removeMapping(WebSocketMappings.parsePathSpec(pathSpec));
        }
    }


    /**
     * Bridges a Jetty API creator to the core WebSocketCreator. It wraps the core upgrade request
     * and response in their delegated forms and completes the core callback itself.
     */
    private record WrappedJettyCreator(JettyWebSocketCreator creator) implements WebSocketCreator {

        private JettyWebSocketCreator getJettyWebSocketCreator() {
            return creator;
        }

        @Override
        public Object createWebSocket(ServerUpgradeRequest upgradeRequest, ServerUpgradeResponse upgradeResponse, Callback callback) {
            DelegatedServerUpgradeRequest request = new DelegatedServerUpgradeRequest(upgradeRequest);
            DelegatedServerUpgradeResponse response = new DelegatedServerUpgradeResponse(upgradeResponse);
            try {
                Object webSocket = creator.createWebSocket(request, response);
                // A null endpoint does not succeed the callback. Instead, the callback is failed
                // with an IllegalStateException.
                if (webSocket != null) {
                    callback.succeeded();
                } else {
                    callback.failed(new IllegalStateException("WebSocket creation failed due to invalid request parameters or session state."));
                }

                return webSocket;
            } catch (Throwable t) {
                callback.failed(t);
            }
            return null;
        }
    }

    /**
     * Sets a fixed idle timeout of 45000 ms and a text message limit of 10000000. It then installs
     * the single feed creator.
     */
    @Override
    public void configure(JettyWebSocketServletFactory factory) {
        factory.setIdleTimeout(Duration.ofMillis(45000));
        factory.setMaxTextMessageSize(10000000);
        factory.setCreator((request, response) -> {

            // For authentication, we look up the HTTP session
            HttpServletRequest httpRequest = request.getHttpServletRequest();
            // getSession(false) never creates a session. A client without an existing HTTP session
            // therefore gets the unauthorised listener instead of a feed.
            HttpSession session = httpRequest.getSession(false);
            if (session == null) {
                return WebsocketFeedController.getUnauthorisedListener();
            }
            // For anything else we look up the PssVisit
            PssVisit visit = PssVisit.get(httpRequest, session, false);

            // The query string is split on '&' by hand, with no URL decoding. For example,
            // "activeTime=120&serverStateSub" updates the visit with 120 and turns on server-state
            // subscription.
            String queryString = httpRequest.getQueryString();
            boolean useServerStateSub = false;
            if (queryString != null) {
                String[] params = queryString.split("&");
                for (String param : params) {
                    // substring(11) skips the 11-character "activeTime=" prefix. The value is
                    // parsed only when a visit exists. With a visit, a non-integer value such as
                    // "abc" refuses the feed by returning null.
                    if (param.startsWith("activeTime=")) {
                        if (visit != null) {
                            try {
                                int activeTime = Integer.parseInt(param.substring(11));
                                visit.updateActiveTimestamp(activeTime);
                            } catch (NumberFormatException e) {
                                LOG.error(e, "Invalid active time - rejecting feed websocket");
                                return null;
                            }
                        }
                    } else if (param.equals("serverStateSub")) {
                        useServerStateSub = true;
                    }
                }
            }
            // Here the session exists, but the visit may still be null. Both are passed on to the
            // feed.
            SessionFeedsManager subscriptionManager = getLogic().feedsLogic().createManager(session);
            return subscriptionManager.createWsFeed(visit, session, useServerStateSub).getWsListener();
        });
    }

    /**
     * Caches the Logic attribute on first use. If the attribute is missing, the field stays null
     * and the lookup is repeated on the next call.
     */
    private Logic getLogic() {
        if (logic == null) {
            logic = (Logic) getServletContext().getAttribute("PssResource-Logic");
        }
        return logic;
    }
}
