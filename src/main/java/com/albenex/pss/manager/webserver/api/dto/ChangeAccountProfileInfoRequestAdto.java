package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;

/**
 * Web API JSON for the change account profile info request.
 */
public class ChangeAccountProfileInfoRequestAdto {

    public String displayName;
    public AnalyticsEnrolmentState analyticsUserEnrolmentState;
}
