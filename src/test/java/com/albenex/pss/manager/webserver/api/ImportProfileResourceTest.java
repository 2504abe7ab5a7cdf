/*
 * Checks the import profile endpoints and the command-line asset importer against the started
 * service. The profile tests take an id and name from the profile list with a regex and use them
 * for reading, saving back and finding the profile among the templates. Asset import calls answer
 * 403 here. The last test runs ManageApiKeys to create an API key for Administrators, then parses
 * the key and secret from its output and passes them to AssetImporter.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Media import: the import profiles (list, one, templates) and the asset imports, which answer the licence
 * refusal without the asset import licence; the AssetImporter tool logs in with an API key and lists the profiles.
 */
class ImportProfileResourceTest {

    @Test
    void importProfilesAreListedAndRead() throws Exception {
        StartedService s = StartedService.get();
        HttpResponse<String> list = s.send("GET", "/api/import-profiles", null);
        assertEquals(200, list.statusCode(), list.body());
        // The pattern needs the id directly followed by the name, as in "id":3,"name":"Default";
        // group 1 is the id and group 2 the name.
        Matcher id = Pattern.compile("\"id\":(\\d+),\"name\":\"([^\"]*)\"").matcher(list.body());
        assertTrue(id.find(), list.body());
        HttpResponse<String> one = s.send("GET", "/api/import-profiles/" + id.group(1), null);
        assertTrue(one.body().contains("\"name\":\"" + id.group(2) + "\""), one.body());
        // the profile as read is saved back unchanged (its settings text passes the profile validation)
        HttpResponse<String> saved = s.send("PUT", "/api/import-profiles/" + id.group(1), one.body());
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(s.send("GET", "/api/import-profiles/templates", null).body().contains(id.group(2)));
        // A read of an unknown id answers 400, unlike a save under an unknown id, which answers
        // 404.
        assertEquals(400, s.send("GET", "/api/import-profiles/999999999", null).statusCode());
    }

    /** A profile saved under an id that no profile has is not found. */
    @Test
    void unknownImportProfileIsNotFoundOnSave() throws Exception {
        StartedService s = StartedService.get();
        Matcher id = Pattern.compile("\"id\":(\\d+),").matcher(s.send("GET", "/api/import-profiles", null).body());
        assertTrue(id.find());
        JsonObject profile = JsonParser.parseString(s.send("GET", "/api/import-profiles/" + id.group(1), null).body()).getAsJsonObject();
        // The id in the body and the id in the path are both 999999999.
        profile.addProperty("id", 999999999);
        profile.addProperty("name", "missing-" + System.nanoTime());
        HttpResponse<String> saved = s.send("PUT", "/api/import-profiles/999999999", profile.toString());
        assertEquals(404, saved.statusCode(), saved.body());
    }

    @Test
    void assetImportsAnswerTheLicenceRefusal() throws Exception {
        StartedService s = StartedService.get();
        // The profile name and file list are placeholders; the call is refused with 403 before
        // they matter.
        HttpResponse<String> created = s.send("POST", "/api/imports", "{\"profileName\":\"any\",\"files\":[\"a\"]}");
        assertEquals(403, created.statusCode(), created.body());
        assertEquals(403, s.send("GET", "/api/imports/1", null).statusCode());
    }

    @Test
    void assetImporterToolListsTheProfiles() throws Exception {
        StartedService s = StartedService.get();
        String added = s.runTool("com.albenex.pss.manager.db.ManageApiKeys", "add", "media-importer-" + System.nanoTime(), "Administrators");
        // [\s\S]* spans any characters, newlines included, between the key line and the secret
        // line; group 1 is the key and group 2 the secret.
        Matcher key = Pattern.compile("Key: *(\\S+)[\\s\\S]*Secret: *(\\S+)").matcher(added);
        assertTrue(key.find(), added);
        String listed = s.runTool("com.albenex.pss.importer.AssetImporter", "-l", "-h", StartedService.BASE,
                "-k", key.group(1), "-s", key.group(2));
        assertTrue(listed.contains("Available Import Profiles"), listed);
    }
}
