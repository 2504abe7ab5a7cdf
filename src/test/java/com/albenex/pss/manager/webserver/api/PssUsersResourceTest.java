/*
 * Drives the user and role API of the shared started service, naming each user and role with a
 * nanoTime suffix so runs don't collide. The object helper asserts 200 and parses the body, so
 * each call wrapped in it also checks success. The tests cover a user's life cycle with a group
 * and a reassignment, the exact authentication id search, editing with the body a GET returned, a
 * WiFi network limit checked while signed in as a restricted user, and a role's life cycle with
 * its audit log entries.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.testsupport.StartedSite;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Users, groups and roles (/api/users, /api/users/{id}, /api/users/reassign, /api/roles) on the started service. */
class PssUsersResourceTest {

    /**
     * Fails with the body as message on any status other than 200; a body that isn't a JSON object
     * makes Gson throw.
     */
    private static JsonObject object(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void userIsCreatedReadEditedAndDeleted() throws Exception {
        StartedService service = StartedService.get();
        String name = "user" + System.nanoTime();
        // The username is sent with a space at each end; the assertion below expects it stored
        // trimmed.
        JsonObject created = object(service.send("POST", "/api/users",
                "{\"type\":\"USER\",\"username\":\" " + name + " \",\"displayName\":\"First\",\"password\":\"User-Pass-2026!\",\"enabled\":true}"));
        long id = created.get("id").getAsLong();
        assertEquals(name, created.get("username").getAsString(), created.toString());

        JsonObject read = object(service.send("GET", "/api/users/" + id, null));
        assertEquals("First", read.get("displayName").getAsString(), read.toString());
        JsonObject edited = object(service.send("PUT", "/api/users/" + id, "{\"displayName\":\"Second\"}"));
        assertEquals("Second", edited.get("displayName").getAsString(), edited.toString());
        // The username filter must give exactly this one user.
        JsonArray found = JsonParser.parseString(service.send("GET", "/api/users?username=" + name, null).body()).getAsJsonArray();
        assertEquals(1, found.size(), found.toString());

        // a group, and the user's things handed to another user
        JsonObject group = object(service.send("POST", "/api/users", "{\"type\":\"GROUP\",\"username\":\"group-" + name + "\"}"));
        assertEquals("GROUP", group.get("type").getAsString(), group.toString());
        JsonObject other = object(service.send("POST", "/api/users",
                "{\"type\":\"USER\",\"username\":\"other-" + name + "\",\"password\":\"User-Pass-2026!\",\"enabled\":true}"));
        JsonObject reassigned = object(service.send("POST", "/api/users/reassign", "{\"from\":{\"id\":" + id + ",\"name\":\"" + name
                + "\"},\"to\":{\"id\":" + other.get("id").getAsLong() + ",\"name\":\"other-" + name + "\"}}"));
        // The new user owns no export jobs, so none are moved.
        assertEquals(0, reassigned.get("exportJobsAffected").getAsInt(), reassigned.toString());
        // Reassigning a user to itself is refused with 400.
        assertEquals(400, service.send("POST", "/api/users/reassign", "{\"from\":{\"id\":" + id + "},\"to\":{\"id\":" + id + "}}").statusCode());

        assertEquals(204, service.send("DELETE", "/api/users/" + id, null).statusCode());
        // After deletion the same filter gives an empty array, and an id never created gives 404.
        assertEquals(0, JsonParser.parseString(service.send("GET", "/api/users?username=" + name, null).body()).getAsJsonArray().size());
        assertEquals(404, service.send("GET", "/api/users/99999999", null).statusCode());
    }

    /** The exact authentication id search finds that id alone: an underscore in it is no wildcard. */
    @Test
    void exactAuthenticationIdFindsOnlyThatUser() throws Exception {
        StartedService service = StartedService.get();
        String name = "authid" + System.nanoTime();
        // In a LIKE pattern the underscore in a_ would match any single character, so it would
        // also find the ab user; for example a_authid5 as a pattern matches abauthid5.
        for (String id : new String[] {"a_" + name, "ab" + name}) {
            object(service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + id
                    + "\",\"password\":\"User-Pass-2026!\",\"enabled\":true,\"authenticationId\":\"" + id + "\"}"));
        }
        JsonArray found = JsonParser.parseString(service.send("GET", "/api/users?authenticationIdExact=a_" + name, null).body()).getAsJsonArray();
        // Only the literal id may match.
        assertEquals(1, found.size(), found.toString());
    }

    /** A user edited with the body GET gave (its password masked, its WiFi networks listed): the password stays. */
    @Test
    void userEditedWithTheBodyGetGaveKeepsItsPassword() throws Exception {
        StartedService service = StartedService.get();
        String name = "edited" + System.nanoTime();
        // Created through AccountResourceTest's helper so the account can sign in later with this
        // password.
        long id = AccountResourceTest.createAdministrator(name, "User-Pass-2026!");
        JsonObject read = object(service.send("GET", "/api/users/" + id, null));
        // The GET body goes back whole, masked password included, with only the display name
        // changed.
        read.addProperty("displayName", "Edited");
        assertEquals("Edited", object(service.send("PUT", "/api/users/" + id, read.toString())).get("displayName").getAsString());
        // Signing in with the first password shows the masked value was not stored as a new one.
        assertTrue(new StartedSite.Session(StartedService.BASE).login(name, "User-Pass-2026!"));
    }

    /** A user who may only add WiFi networks cannot edit one in the same change as adding another. */
    @Test
    void networkAddRightAloneDoesNotEditANetwork() throws Exception {
        StartedService service = StartedService.get();
        String name = "netadder" + System.nanoTime();
        JsonArray granted = new JsonArray();
        // Keeps the three wanted permissions as the list gives them, whole objects ready for the
        // role body.
        for (JsonElement permission : JsonParser.parseString(service.send("GET", "/api/roles/permissions", null).body()).getAsJsonArray()) {
            long permissionId = permission.getAsJsonObject().get("id").getAsLong();
            if (permissionId == 1 || permissionId == 453 || permissionId == 396) { // LOGIN_MANAGER_WEBSITE, USER_VIEW_ALL, USER_ADD_NETWORK_ALL
                granted.add(permission);
            }
        }
        long role = object(service.send("POST", "/api/roles", "{\"name\":\"" + name + "\",\"description\":\"test\",\"permissions\":" + granted + "}")).get("id").getAsLong();
        object(service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"" + name + "\",\"password\":\"User-Pass-2026!\","
                + "\"temporaryPassword\":false,\"enabled\":true,\"roles\":[{\"id\":" + role + ",\"name\":\"" + name + "\"}]}"));
        // The target starts with a single network, net-a.
        long target = object(service.send("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"target-" + name
                + "\",\"wifiNetworks\":[{\"ssid\":\"net-a\"}]}")).get("id").getAsLong();
        // A separate session signed in as the restricted user, so the permission checks apply to
        // that user and not to the administrator.
        StartedSite.Session adder = new StartedSite.Session(StartedService.BASE);
        assertTrue(adder.login(name, "User-Pass-2026!"));
        // Changing net-a's hidden flag edits an existing network, so the change is refused with
        // 403 even though it also adds net-b.
        HttpResponse<String> addAndEdit = adder.send("PUT", "/api/users/" + target, "{\"wifiNetworks\":[{\"ssid\":\"net-a\",\"isHidden\":true},{\"ssid\":\"net-b\"}]}");
        assertEquals(403, addAndEdit.statusCode(), addAndEdit.body());
        // Leaving net-a as it was and only adding net-b is allowed; object asserts the 200.
        object(adder.send("PUT", "/api/users/" + target, "{\"wifiNetworks\":[{\"ssid\":\"net-a\"},{\"ssid\":\"net-b\"}]}"));
    }

    @Test
    void roleIsCreatedWithAPermissionAndDeleted() throws Exception {
        StartedService service = StartedService.get();
        JsonArray permissions = JsonParser.parseString(service.send("GET", "/api/roles/permissions", null).body()).getAsJsonArray();
        JsonElement assignable = null;
        // Takes the first assignable permission and stops there.
        for (JsonElement permission : permissions) {
            if (permission.getAsJsonObject().get("assignable").getAsBoolean()) {
                assignable = permission;
                break;
            }
        }
        assertTrue(assignable != null, permissions.toString());
        String name = "role" + System.nanoTime();
        JsonObject created = object(service.send("POST", "/api/roles", "{\"name\":\"" + name + "\",\"description\":\"test\",\"permissions\":["
                + assignable + "]}"));
        long id = created.get("id").getAsLong();
        JsonObject read = object(service.send("GET", "/api/roles/" + id, null));
        assertEquals(name, read.get("name").getAsString(), read.toString());
        assertTrue(read.getAsJsonArray("permissions").toString().contains("\"id\":" + assignable.getAsJsonObject().get("id")), read.toString());
        // A second role with the same name, and no other fields, is refused with 400.
        assertEquals(400, service.send("POST", "/api/roles", "{\"name\":\"" + name + "\"}").statusCode());
        // Renames, changes the description and clears the permissions in one change.
        JsonObject edited = object(service.send("PUT", "/api/roles/" + id, "{\"name\":\"" + name + "-2\",\"description\":\"changed\",\"permissions\":[]}"));
        assertEquals("changed", edited.get("description").getAsString(), edited.toString());
        assertEquals(0, edited.getAsJsonArray("permissions").size(), edited.toString());
        // The audit text quotes the new name and gives one entry per removed permission, with its
        // description; exactly one such row must exist.
        assertEquals(1L, service.query("select count(*) from audit_log where text = ?", "\"" + name + "-2\" permission removed: "
                + assignable.getAsJsonObject().get("description").getAsString()));
        // One update entry lists each changed field as old -> new, separated by commas.
        assertEquals(1L, service.query("select count(*) from audit_log where text = ?", "\"" + name + "-2\" updated: name: " + name
                + " -> " + name + "-2, description: test -> changed"));

        assertEquals(204, service.send("DELETE", "/api/roles/" + id, null).statusCode());
        // The role list must no longer mention the name, which also covers the renamed role ending
        // in -2.
        assertTrue(!service.send("GET", "/api/roles", null).body().contains(name));
    }
}
