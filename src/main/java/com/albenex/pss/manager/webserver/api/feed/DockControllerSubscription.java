/*
 * Streams dock controller state to a feed client, as a list or, when detailed, as one controller.
 * It queries all dock controllers and keeps those the filter accepts. Each kept controller becomes
 * a transfer object holding the visitor's allowed actions, the bandwidth rule if any, the RFID
 * reader short id and the offload default fields. Status change callbacks feed single controllers
 * into the base class's delta handling. Unlike the device subscriptions, this class calls no
 * requery itself, so only the initial query rebuilds the full list.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.DockControllerResource;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

public class DockControllerSubscription extends FeedLogicListSubscription<String, DockControllerController, DockControllerAdto>
  implements PssServerListener.DockControllerListener {
  private final Logic logic;
  private final boolean detailed;
  private final DockControllerStatusFilter filter;
  private final PssVisit visit;

  public DockControllerSubscription(CreateToken token, FeedController feed, boolean detailed, DockControllerStatusFilter filter, PssVisit visit,
                                    Logic logic, boolean frozen) {
    super(token, feed, frozen);
    this.detailed = detailed;
    this.filter = filter;
    this.visit = visit;
    this.logic = logic;
  }

  @Override
  protected List<DockControllerController> getList() {
    return logic.dockControllerLogic().getAllDockControllers();
  }

  @Override
  protected String getId(DockControllerController dc) {
    return dc.getDid();
  }

  @Override
  protected String getIdFromAdto(DockControllerAdto adto) {
    return adto.id;
  }

  @Override
  protected boolean matchesFilter(DockControllerController dc) {
    return filter.matches(dc);
  }

  @Override
  protected DockControllerAdto createAdto(DockControllerController dc) {
    VdsSiteBandwidthRule bandwidthRule = dc.getBandwidthRule();
    // This allowed-actions object is passed to the offload defaults, while getAllowedActions
    // builds a second one for the string form.
    DockControllerAllowedActions allowedActions = new DockControllerAllowedActions(dc, visit);

    // A controller without a bandwidth rule gets a null rule in its transfer object.
    BandwidthRuleAdto bandwidthRuleAdto = bandwidthRule != null ? new BandwidthRuleAdto(bandwidthRule, false) : null;
    String getRfidReaderFrom = dc.getRfidReaderFromShortId();
    List<CustomFieldAdto> offloadDefaultsAdto = DockControllerResource.createOffloadDefaultsAdtos(dc, allowedActions, logic, visit);

    return new DockControllerAdto(dc, getAllowedActions(dc), bandwidthRuleAdto, getRfidReaderFrom, visit.getClientBundle(), offloadDefaultsAdto);
  }

  @Override
  protected FeedEventAdto storeUpdatesInEvent(List<DockControllerAdto> statuses, List<String> removedIds) {
    if (detailed) {
      // A detailed event carries the first status or null, plus a flag set when any id was
      // removed. A controller that dropped out of view therefore arrives as a null status with the
      // flag true.
      return new FeedEventAdto.DetailedDockController(statuses.isEmpty() ? null : statuses.get(0),
          removedIds.size() > 0);
    }
    return new FeedEventAdto.DockControllers(statuses, removedIds);
  }

  @Override
  public void dockControllerStatusChanged(DockControllerController dc) {
    objChanged(dc);
  }

  private String getAllowedActions(DockControllerController dc) {
    DockControllerAllowedActions allowedActions =
        new DockControllerAllowedActions(dc, visit);
    return allowedActions.asString();
  }
}
