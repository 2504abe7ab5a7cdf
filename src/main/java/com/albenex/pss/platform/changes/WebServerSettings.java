package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.metadata.AuditUserMetadata;

/**
 * Manager change that replaces the web server's public address and listen address, each with a
 * single entry. A null address leaves that part of the configuration as it is.
 */
public class WebServerSettings extends ManagerChange {
	private static final long serialVersionUID = 1L;

	public final ServerAddress publicAddress;
	public final ServerAddress listenAddress;

	public WebServerSettings(AuditUserMetadata user, ServerAddress publicAddress, ServerAddress listenAddress) {
		super(user);
		this.publicAddress = publicAddress;
		this.listenAddress = listenAddress;
	}
}
