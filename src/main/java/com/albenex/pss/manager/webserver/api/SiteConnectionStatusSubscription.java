/*
 * Bridges VDS client status callbacks into a client feed. vdsStatusUpdated stores the latest
 * status and fail warning and asks the feed to fire; addToEventSet later turns a pending status
 * into a CvmConnectionStatus event keyed by this subscription's id and clears it. Both methods are
 * synchronized because they share the status fields. close unregisters from the VDS client.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.api.dto.SiteConnectionStatusAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedSubscription;

public class SiteConnectionStatusSubscription implements FeedSubscription, VdsListener {
  
  private final FeedController feed;
  private final Logic logic;
  private int id;
  private VdsStatus status;
  private VdsFailWarning failWarning;

  private SiteConnectionStatusSubscription(FeedController feed, Logic logic) {
    this.feed = feed;
    this.logic = logic;
  }

  /**
   * The constructor is private, so this is the only way to build one, and it always registers the
   * new instance as a VDS listener.
   */
  public static SiteConnectionStatusSubscription create(FeedController feed, Logic logic) {
    SiteConnectionStatusSubscription siteConnectionSubscription = new SiteConnectionStatusSubscription(feed, logic);
    logic.getVdsClient().addVdsListener(siteConnectionSubscription);
    return siteConnectionSubscription;
  }

  @Override
  public void setId(int id) {
    this.id = id;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public synchronized void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet) {
    // A null status means no update since the last drain, so repeated calls add nothing. If two
    // updates arrive before one drain, only the second is sent.
    if (status != null) {
      SiteConnectionStatusAdto status = new SiteConnectionStatusAdto();
      status.status = this.status.toString();
      // failWarning is not cleared here; it is replaced only by the next update, and an absent
      // warning becomes an empty error string.
      status.error = failWarning != null ? logic.getServerBundle().formatString(failWarning.getTitle()) : "";
      this.status = null;
      eventSet.data.put(id, new FeedEventAdto.CvmConnectionStatus(status));
    }
  }

  @Override
  public void close() {
    // Without this call the VDS client would keep this instance registered and keep triggering the
    // feed.
    logic.getVdsClient().removeVdsListener(this);
  }

  @Override
  public synchronized void vdsStatusUpdated(VdsStatus status, VdsFailWarning failWarning) {
    this.status = status;
    this.failWarning = failWarning;
    feed.triggerEvent();
  }

  @Override
  public void vdsShutdown() {
    // Not used
  }
}
