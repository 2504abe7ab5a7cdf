/*
 * Defines the Box operations the export code uses (folder handles, user lookup, authentication,
 * impersonation, token refresh or revoke, proxy) without tying callers to one connection.
 */
package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxFolder;
import com.box.sdk.BoxUser;

import java.net.Proxy;

public interface BoxClient {
	BoxFolder folder(String folderId);
	BoxUser.Info getCurrentUserInfo(String... fields);
	Iterable<BoxUser.Info> getAllEnterpriseUsers(String emailAddress);
	void authenticate();
	void asUser(String userId);
	void refresh();
	void revokeToken();
	void setProxy(Proxy proxy);
}
