package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the reason a user gives before an action that needs one (such as enabling
 * playback): the values of the reason's fields.
 */
public class ReasonAdto {

    public List<CustomFieldAdto> fieldValues;
}
