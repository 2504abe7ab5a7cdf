/*
 * Feeds one server-state event to a feed subscriber whenever the service status, the VDS
 * connection alert state, the global licence expiry state, the system health check state or
 * certain configuration changes. Each listener callback stores any value it receives, sets the
 * send flag and calls triggerEvent. createEvent then builds a single ServerState event from fresh
 * logic queries, clears the flag, and returns null while nothing has changed. Instances come from
 * create, which registers with the VDS client only when the VDS connect setting is on; close
 * removes that registration.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientAlertStatusListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.util.Log;

import java.util.Date;

/**
 * Tracks the state of the PSS service.
 *
 */
public class ServerStateSubscription
                 extends FeedLogicSubscription
                         implements VdsClientAlertStatusListener,
                                    PssServerListener.ServiceStatusListener,
                                    PssServerListener.GlobalLicenceExpiryStateListener,
                                    PssServerListener.SystemHealthCheckStateListener,
                                    PssServerListener.ConfigChangeListener
{
  /** Why the web clients must read the server state again (PssServerListenerSet.fireStateReloadRequired). */
  public enum ServerStateReloadReason {
    IVR_SETTINGS_CHANGE
  }

  private final static Log LOG = Log.makeLog();
  private final Logic logic;
  /**
   * Starts true, so the first createEvent yields an event; every callback sets it and createEvent
   * clears it, so several changes between two createEvent calls produce only one event.
   */
  private boolean send;
  /**
   * Stays null unless registerVdsListener found a client; createEvent then sends null for the
   * connection flag instead of cvmConnectionOk.
   */
  private VdsClient vdsClient;
  private final UiBundle.Accessor ui;

  /**
   * False until the first vdsConnectionAlertState callback arrives.
   */
  private boolean cvmConnectionOk;
  private GlobalLicenceExpiryState globalLicenceState;

  public ServerStateSubscription(CreateToken token,
                                 FeedController feed,
                                 Logic             logic,
                                 UiBundle.Accessor ui)
  {
    super(token, feed);
    this.logic                 = logic;
    this.send                  = true;
    // Seeded from the licence logic so the first event carries a real state before any change
    // callback.
    this.globalLicenceState    = logic.licenceLogic().getGlobalLicenceExpiryState();
    this.ui = ui;
  }

  private void registerVdsListener()
  {
    // The logic may have no VDS client; then no listener is added and close has nothing to remove.
    vdsClient = logic.getVdsClient();
    if (vdsClient != null)
      vdsClient.addAlertListener(this);
  }

  public static final ServerStateSubscription create(final CreateToken token,
                                                     final FeedController feed,
                                                     final Logic logic,
                                                     final UiBundle.Accessor ui)
  {
    final ServerStateSubscription serverStateSubscription = new ServerStateSubscription(token, feed, logic, ui);

    // The setting is read once here; a later change to it does not add or remove the listener on
    // this instance.
    if (logic.getSettings().getVdsConnectToServer())
      serverStateSubscription.registerVdsListener();

    return serverStateSubscription;
  }

  @Override
  public void close()
  {
    super.close();

    // Only undoes the registration made in registerVdsListener.
    if (vdsClient != null)
      vdsClient.removeAlertListener(this);
  }

  /**
   * Synchronized on the same monitor as the callbacks, so the flag test-and-clear and the stored
   * fields are read together; e.g. three callbacks before one call give one event, and a second
   * call returns null.
   */
  @Override
  public synchronized FeedEventAdto createEvent()
  {
    if (send)
    {
      send = false;

      // The health message goes through ui.formatString only when present; otherwise null is
      // passed. Frozen state, health result and restart flag are queried now, not cached.
      return new FeedEventAdto.ServerState(logic.isServerFrozen(),
                                           vdsClient != null
                                               ? Boolean.valueOf(cvmConnectionOk)
                                               : null,
                                           globalLicenceState,
                                           logic.systemHealthCheckLogic()
                                                .getMessage() != null
                                               ? ui.formatString(logic.systemHealthCheckLogic()
                                                                      .getMessage())
                                               : null,
                                           logic.systemHealthCheckLogic().getResult(),
                                           logic.gridLogic().isRestartRequired(),
                                           isOAuth2ImplicitFlowInUse());
    }

    return null;
  }


  /**
   * True only if some enabled realm of type OAUTH2 has a response type exactly equal to "id_token
   * token"; the literal is the receiver, so a null responseType gives false. Disabled realms are
   * ignored, e.g. a disabled realm set to "id_token token" beside an enabled one set to "code"
   * gives false.
   */
  private boolean isOAuth2ImplicitFlowInUse()
  {
    return logic.getSettings().getRealmsSettings().realmsSettings.stream()

                                                                 .filter(rs -> rs.enabled
                                                                               &&
                                                                               rs.authType ==
                                                                               RealmSettings.RealmAuthType.OAUTH2)

                                                                 .anyMatch(rs -> "id_token token".equals(rs.oAuth2Settings.responseType));
  }


  @Override
  public synchronized void serviceStatusUpdated(final boolean isFrozen)
  {
    // isFrozen is not stored; createEvent rereads logic.isServerFrozen().
    send = true;
    triggerEvent();
  }

  @Override
  public synchronized void vdsConnectionAlertState(final boolean connectionOkay,
                                                   final Date    lastConnectedTime)
  {
    // Only reported while vdsClient is non-null.
    cvmConnectionOk = connectionOkay;
    send            = true;

    triggerEvent();
  }

  @Override
  public synchronized void globalLicenceExpiryStateChanged(GlobalLicenceExpiryState newState)
  {
    globalLicenceState = newState;
    send               = true;

    triggerEvent();
  }

  @Override
  public synchronized void systemHealthCheckStateChanged()
  {
    send = true;
    triggerEvent();
  }

  /**
   * Other kinds of configuration change fire nothing; an auth realm change can alter the OAuth2
   * implicit-flow flag in the event.
   */
  @Override
  public void configurationChanged(ConfigChangeInfo changes)
  {
    if (changes.gridCoreSettingsUpdated ||
        changes.authRealmConfigChanged)
    {
      // Logging happens only under JUnit; in normal running the change is silent.
      if (OsUtil.RUNNING_IN_JUNIT)
      {
        LOG.info("Server state config change (gridCoreSettingsUpdated=%s, " +
                 "authRealmConfigChanged=%s), firing an event",
                 changes.gridCoreSettingsUpdated,
                 changes.authRealmConfigChanged);
      }

      send = true;
      triggerEvent();
    }
  }
}
