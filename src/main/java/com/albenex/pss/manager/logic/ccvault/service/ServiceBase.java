package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of the cloud vault services: the HTTP client bound to one service host, and a plain Gson
 * for request and response bodies.
 */
public abstract class ServiceBase {
	protected final CCVaultHttpClient client;
	protected final Gson gson = new GsonBuilder().create();

	protected ServiceBase(CCVaultHttpClient client) {
		this.client = client;
	}
}
