/*
 * Feeds device group changes to a client as a list subscription. The base class queries every
 * group from the group logic and keeps those the status filter accepts. Each kept group becomes a
 * transfer object marked with whether it is the default group. A changed group goes through the
 * base class's delta path. A deletion delivers only an id, which objChanged cannot take, so it
 * forces a full requery instead.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupLogic;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.DeviceGroupStatusFilter;
import com.albenex.pss.manager.webserver.api.dto.DeviceGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;

import java.util.List;

public class DeviceGroupSubscription extends FeedLogicListSubscription<Long, DeviceGroup, DeviceGroupAdto>
  implements PssServerListener.DeviceGroupListener {
  private final DeviceGroupStatusFilter filter;

  public DeviceGroupSubscription(CreateToken token, FeedController feed, boolean frozen, DeviceGroupStatusFilter filter) {
    super(token, feed, frozen);
    this.filter = filter;
  }

  @Override
  protected List<DeviceGroup> getList() {
    return deviceGroupLogic().getAllDeviceGroups();
  }

  @Override
  protected Long getId(DeviceGroup dg) {
    return dg.getId();
  }

  @Override
  protected Long getIdFromAdto(DeviceGroupAdto adto) {
    return adto.id;
  }

  @Override
  protected boolean matchesFilter(DeviceGroup dg) {
    return filter.matches(dg);
  }

  @Override
  protected DeviceGroupAdto createAdto(DeviceGroup dg) {
    DeviceGroupLogic deviceGroupLogic = deviceGroupLogic();

    return DeviceGroupAdto.fromDeviceGroup(dg, deviceGroupLogic.isDefaultGroup(dg));
  }

  private DeviceGroupLogic deviceGroupLogic() {
    // The logic is looked up through the feed's dependency resolver on every call rather than kept
    // in a field, so getList and createAdto each resolve it afresh.
    return feed.logic().dependencyResolver().getInstanceOf(DeviceGroupLogic.class);
  }

  @Override
  protected FeedEventAdto storeUpdatesInEvent(List<DeviceGroupAdto> statuses, List<Long> removedIds) {
    return new FeedEventAdto.DeviceGroups(statuses, removedIds);
  }

  @Override
  public void deviceGroupChanged(DeviceGroup deviceGroup) {
    objChanged(deviceGroup);
  }

  @Override
  public void deviceGroupDeleted(Long deviceGroupId) {
    // The requery first marks every visible id as removed, then takes back the groups
    // getAllDeviceGroups still returns, so the deleted group is reported as removed.
    triggerRequery();
  }
}
