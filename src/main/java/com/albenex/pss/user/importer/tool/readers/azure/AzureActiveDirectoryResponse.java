/*
 * Holds the group members, groups and users read from a directory response as three mutable sets
 * of JSON objects.
 */
package com.albenex.pss.user.importer.tool.readers.azure;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class AzureActiveDirectoryResponse {
	
	public final Set<JsonObject> groupMembers = new HashSet<JsonObject>();

	public final Set<JsonObject> groups = new HashSet<JsonObject>();	

	public final Set<JsonObject> users = new HashSet<JsonObject>();

}
