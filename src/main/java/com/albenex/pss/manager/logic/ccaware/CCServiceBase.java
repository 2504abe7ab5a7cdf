package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

/**
 * Shared base of the Aware service clients: the Gson that reads and writes their JSON.
 */
public abstract class CCServiceBase {
    protected final Gson gson = MetadataGsonBuilder.getCCAwareGson();
}
