package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the deletion policy change count.
 */
public class DeletionPolicyChangeCountAdto {

    public int previousCountOfMediaToBeDeleted;
    public int newCountOfMediaToBeDeleted;
}
