/*
 * Streams device state to a feed client, either as a list of devices or, when detailed, as a
 * single device event. The filter decides which devices are queried: one fixed device, the devices
 * attached to one dock controller, or all devices. Matching devices become transfer objects
 * carrying the visitor's allowed actions and, on request, a stream URL. Device updates go through
 * the base class's delta handling. Changes to the filtered dock controller and, if enabled, VDS
 * status events force a full requery. The constructor is private, so instances come from create,
 * which adds the VDS listener that close removes again.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

public class DeviceSubscription extends FeedLogicListSubscription<String, DeviceController, DeviceAdto>
  implements PssServerListener.DeviceListener, PssServerListener.DockControllerListener, VdsListener {
  private final Logic logic;
  private final boolean detailed;
  private final DeviceStatusFilter filter;
  private final PssVisit visit;
  private final UiBundle.Accessor uiResources;
  /**
   * Read by both create and close, so the VDS monitor listener is added and removed as a pair.
   */
  private final boolean listenToVdsStatus;

  private DeviceSubscription(CreateToken token, FeedController feed, boolean detailed, DeviceStatusFilter filter, boolean frozen,
                             PssVisit visit, Logic logic, UiBundle.Accessor uiResources, boolean listenToVdsStatus) {
    super(token, feed, frozen);
    this.detailed = detailed;
    this.filter = filter;
    this.visit = visit;
    this.logic = logic;
    this.uiResources = uiResources;
    this.listenToVdsStatus = listenToVdsStatus;
  }

  public static DeviceSubscription create(CreateToken token, FeedController feed, boolean detailed, DeviceStatusFilter filter,
                                          boolean frozen, PssVisit visit,
                                          Logic logic, UiBundle.Accessor uiResources, boolean listenToVdsStatus) {
    DeviceSubscription deviceSubscription = new DeviceSubscription(token, feed, detailed, filter, frozen, visit, logic, uiResources, listenToVdsStatus);
    if(listenToVdsStatus) {
      logic.getVdsClient().getVdsStatusMonitor().addListener(deviceSubscription);
    }
    return deviceSubscription;
  }

  @Override
  protected List<DeviceController> getList() {
    if (this.filter.device != null) {
      // A fixed device takes precedence over a dock controller in the filter; matchesFilter still
      // runs on each returned entry in the base class.
      return CollectionUtil.singletonListOrEmpty(this.filter.device);
    } else if (this.filter.dockController != null) {
      return this.filter.dockController.getAttachedDevices();
    } else {
      return logic.deviceLogic().getAllDevices();
    }
  }

  @Override
  protected String getId(DeviceController dc) {
    return dc.getDid();
  }

  @Override
  protected String getIdFromAdto(DeviceAdto adto) {
    return adto.id;
  }

  @Override
  protected boolean matchesFilter(DeviceController dc) {
    return filter.matches(dc);
  }

  @Override
  protected DeviceAdto createAdto(DeviceController dc) {
    // The stream URL is fetched only when the filter asks for it; otherwise the transfer object
    // gets null.
    String anonLink = filter.includeAnonLink ? logic.streamingLogic().getStreamUrl(dc) : null;
    return DeviceAdto.create(dc, detailed, uiResources, getAllowedActions(dc), anonLink);
  }

  @Override
  protected FeedEventAdto storeUpdatesInEvent(List<DeviceAdto> statuses, List<String> removedIds) {
    if (detailed) {
      // In detailed mode only the first status is sent and removed ids are ignored. A removal-only
      // update returns null, so addToEventSet sends nothing, except for the subscription's first
      // event, which becomes an empty event.
      return statuses.size() > 0 ? new FeedEventAdto.DetailedDevice(statuses.get(0)) : null;
    }
    return new FeedEventAdto.Devices(statuses, removedIds);
  }

  @Override
  public void deviceUpdated(DeviceController dc) {
    objChanged(dc);
  }

  @Override
  public void dockControllerStatusChanged(DockControllerController dc) {
    // The device list is taken from the filtered dock controller, so requery when that one changes.
    if (filter.dockController != null && filter.dockController == dc) {
      triggerRequery();
    }
  }

  private String getAllowedActions(DeviceController dc) {
    DeviceAllowedActions allowedActions = new DeviceAllowedActions(dc, visit);
    return allowedActions.asString();
  }

  @Override
  public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {
    // A VDS status update carries no device, so the whole device list is queried again.
    triggerRequery();
  }

  @Override
  public void vdsShutdown() {
    triggerRequery();
  }

  @Override
  public void close() {
    // The base close removes the server listener; the VDS listener is removed afterwards only when
    // create added it.
    super.close();
    if(listenToVdsStatus) {
      logic.getVdsClient().getVdsStatusMonitor().removeListener(this);
    }
  }
}
