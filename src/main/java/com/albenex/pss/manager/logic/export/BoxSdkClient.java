/*
 * Implements BoxClient by forwarding each call to a single BoxDeveloperEditionAPIConnection. Every
 * folder handle and user query therefore shares that connection's authentication, impersonation
 * and proxy settings.
 */
package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxUser;

import java.net.Proxy;

public class BoxSdkClient implements BoxClient {
  private final BoxDeveloperEditionAPIConnection client;

  public BoxSdkClient(BoxDeveloperEditionAPIConnection client) {
    this.client = client;
  }

  public BoxFolder folder(String folderId) {
    return new BoxFolder(client, folderId);
  }

  public BoxUser.Info getCurrentUserInfo(String... fields) {
    return BoxUser.getCurrentUser(client).getInfo(fields);
  }

  public Iterable<BoxUser.Info> getAllEnterpriseUsers(String emailAddress) {
    return BoxUser.getAllEnterpriseUsers(client, emailAddress);
  }

  public void authenticate() {
    client.authenticate();
  }

  public void asUser(String userId) {
    // Later requests on this shared connection act as the given user.
    client.asUser(userId);
  }

  public void refresh() {
    client.refresh();
  }

  public void revokeToken() {
    client.revokeToken();
  }

  public void setProxy(Proxy proxy) {
    client.setProxy(proxy);
  }
}
