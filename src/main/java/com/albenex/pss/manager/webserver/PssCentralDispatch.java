/*
 * Routes incoming request URLs to the VDS request handlers. The constructor builds one URL map in
 * which every handler shares the same Logic, and getHandler looks each URL up in that map.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.manager.webserver.vds.VdsEventResponseHandler;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.manager.webserver.vds.VdsSiteChangeNotifyHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.rug.RugCentralDispatch;
import com.albenex.pss.rug.RugRequestHandler;
import com.albenex.pss.rug.UrlHandlerMap;

public class PssCentralDispatch extends RugCentralDispatch {

  private static final long serialVersionUID = -415278171721189461L;

  /**
   * Transient, so it is not serialized; only the constructor fills it.
   */
  private transient UrlHandlerMap urlMap;

  public PssCentralDispatch(Logic logic) {
    makeUrlMap(logic);
  }

  private void makeUrlMap(Logic logic) {
    // Each handler is registered under its own PATTERNS, so the URLs it answers are defined next
    // to the handler.
    urlMap = new UrlHandlerMap()
            .add(new VdsLoginHandler(logic), VdsLoginHandler.PATTERNS)
            .add(new VdsExportHandler(logic), VdsExportHandler.PATTERNS)
            .add(new VdsSyncHandler(logic), VdsSyncHandler.PATTERNS)
            .add(new VdsClientReportHandler(logic), VdsClientReportHandler.PATTERNS)
            .add(new VdsEventResponseHandler(logic), VdsEventResponseHandler.PATTERNS)
            .add(new VdsSiteChangeNotifyHandler(logic), VdsSiteChangeNotifyHandler.PATTERNS);
  }

  @Override
  public RugRequestHandler getHandler(String url) {
    // The result for a URL that matches no pattern depends on UrlHandlerMap.findHandler.
    return urlMap.findHandler(url);
  }
}
