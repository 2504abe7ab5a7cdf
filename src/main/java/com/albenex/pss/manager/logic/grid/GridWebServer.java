/*
 * Hosts the /grid/comms websocket endpoint that other grid nodes connect to, behind basic
 * authentication with user "grid" and the configured core password. The constructor builds a
 * daemon thread pool, the handler and a single connector, and starts the server immediately. Each
 * upgrade request gets its own GridCoreWebSocket. When the grid is disabled, the connector binds
 * only to the loopback address.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

public class GridWebServer
{
	private static final Log LOG = Log.makeLog();
	private static final String WEB_SOCKET_AUTH_REALM = "grid";
	private final GridLogic gridLogic;
	private final InitSettings initSettings;
	private final ServerConnector connector;
	private final Server webServer;
	private final QueuedThreadPool coreThreadPool;

	GridWebServer(GridLogic gridLogic, InitSettings initSettings, GridCoreSettings coreSettings, boolean gridEnabled) throws Exception
	{
		this.gridLogic = gridLogic;
		this.initSettings = initSettings;
		try
		{
			// Daemon pool threads won't keep the JVM alive; the maximum size comes from the init
			// settings.
			coreThreadPool = new QueuedThreadPool();
			coreThreadPool.setDaemon(true);
			coreThreadPool.setMaxThreads(initSettings.getGridCoreThreadPoolSize());
			coreThreadPool.setName("GridCore");

			webServer = new Server(coreThreadPool);
			webServer.addBean(new ScheduledExecutorScheduler("GridCore-sch", true));
			// Registers a JVM shutdown hook that stops the server.
			webServer.setStopAtShutdown(true);
			Handler handler = createGridCoreWebServerHandler(coreSettings);
			webServer.setHandler(handler);
			connector = createConnector(gridEnabled);
			webServer.setConnectors(new Connector[] { connector });
			webServer.start();
		}
		catch (Exception e)
		{
			// The error is logged and rethrown, so a failed start reaches the caller.
			LOG.error(e, "Error starting grid core web server");
			throw e;
		}
	}

	public int getListenPort()
	{
		// getLocalPort reports the port actually bound, which matters when the configured port
		// lets the system choose one.
		ServerConnector c = connector;
		return c != null ? c.getLocalPort() : 0;
	}

	private Handler createGridCoreWebServerHandler(GridCoreSettings coreSettings)
	{
		// Option flags 0 leave sessions off; the security handler is set explicitly on the next
		// lines.
		ServletContextHandler contextHandler = new ServletContextHandler(0);
		contextHandler.addServlet(new ServletHolder(new MyWebsocketServlet()), "/grid/comms");
		contextHandler.setSecurityHandler(basicAuth("grid", coreSettings.getPassword(), WEB_SOCKET_AUTH_REALM));
		// Enables Jetty websocket support in this context, which the JettyWebSocketServlet needs
		// in order to handle upgrades.
		JettyWebSocketServletContainerInitializer.configure(contextHandler, null);
		return contextHandler;
	}
	
	/**
	 * One user with role "user", a constraint requiring that role on every path, and BASIC
	 * authentication that decodes credentials as UTF-8. Credential.getCredential also accepts
	 * prefixed forms such as MD5: or CRYPT: as well as plain text.
	 */
	private static SecurityHandler basicAuth(String username, String password, String realm)
	{
		UserStore userStore = new UserStore();
		userStore.addUser(username, Credential.getCredential(password), new String[] { "user" });

		HashLoginService l = new HashLoginService(realm);
		l.setUserStore(userStore);

		Constraint constraint = new Constraint.Builder()
			.name("BASIC")
			.roles("user")
			.authorization(Constraint.Authorization.SPECIFIC_ROLE)
			.build();

		ConstraintMapping cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/*");

		ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
		BasicAuthenticator authenticator = new BasicAuthenticator();
		authenticator.setCharset(StandardCharsets.UTF_8);
		csh.setAuthenticator(authenticator);

		csh.setRealmName("myrealm");
		csh.addConstraintMapping(cm);
		csh.setLoginService(l);

		return csh;
	}

	/**
	 * Applies the idle timeout from the settings in milliseconds and a 16,000,000-byte binary
	 * limit matching the client side, creating a fresh GridCoreWebSocket for each upgrade.
	 */
	private class MyWebsocketServlet extends JettyWebSocketServlet
	{
		private static final long serialVersionUID = -5111602434322935818L;

		@Override
		public void configure(JettyWebSocketServletFactory factory)
		{
			factory.setIdleTimeout(Duration.ofMillis(initSettings.getGridWebSocketIdleTimeout()));
			factory.setMaxBinaryMessageSize(16 * 1000 * 1000); // fair bit of info could end up in an msg
			factory.setCreator((JettyServerUpgradeRequest servletUpgradeRequest,
				JettyServerUpgradeResponse servletUpgradeResponse) -> new GridCoreWebSocket(initSettings, gridLogic));
		}
	}

	private ServerConnector createConnector(boolean gridEnabled)
	{
		int maxSelectors = initSettings.getGridCoreMaxSelectors();
		// Uses one acceptor thread and the configured number of selectors.
		ServerConnector connector = new ServerConnector(webServer, 1, maxSelectors);
		String listenHost = gridEnabled ? StringUtil.defaultIfEmpty(initSettings.getGridCoreListenHost(), null) : "127.0.0.1";
		connector.setHost(listenHost);
		connector.setPort(initSettings.getGridWebsocketPort());
		LOG.info("Creating grid server on %s/%s", connector.getHost(), connector.getPort());
		return connector;
	}

	void shutdown()
	{
		// Stops the server before its thread pool; any failure is logged, not thrown.
		try
		{
			webServer.stop();
			coreThreadPool.stop();
		}
		catch (Exception e)
		{
			LOG.error(e, "Error shutting down grid server");
		}
	}
}
