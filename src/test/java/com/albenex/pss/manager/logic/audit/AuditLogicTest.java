/*
 * Audit entries are captured through a Logic proxy: calls to log append their entry to a list, and
 * every call returns null. The first test checks that comparing settings with an unchanged clone
 * logs nothing, and that one edit logs one readable entry. It also checks that grid settings are
 * written as JSON without the password. The other tests check the audit Gson on a camera directly,
 * and that a list differing only in duplicate counts is a change.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.webserver.api.TimecodeTrackSettingsResource;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The audit of a settings save (SettingsLogic): the settings before it and the edited copy, as the save compares them. */
class AuditLogicTest {

    @Test
    void onlyChangedSettingsAreAuditedAndWrittenReadably() {
        List<AuditEntry> logged = new ArrayList<>();
        // Every proxied method returns null, so only Logic methods returning objects or void may
        // be reached by AuditLogic here.
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[] {Logic.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("log")) {
                        logged.add((AuditEntry) args[0]);
                    }
                    return null;
                });
        AuditLogic audit = new AuditLogic(logic, null);
        Settings settings = new Settings(null);
        // A Settings built from null is given default parts for the three areas the test uses.
        settings.setUserImportSettings(UserImportSettings.getDefault());
        settings.setTimecodeTrackConfig(TimecodeTrackSettingsResource.createDefault());
        settings.setGridCoreSettings(GridCoreSettings.getDefault(false));

        // The original and its unchanged clone must compare equal part by part, so no entry is
        // logged.
        audit.auditDifference(settings, settings.clone(), AuditSession.SYSTEM);
        assertEquals(List.of(), logged);
        // Given the same default track config the settings already hold, the update reports false.
        assertFalse(settings.updateDeviceProfileConfigSettings(TimecodeTrackSettingsResource.createDefault(), null, false, false, 0,
                null, false, null, null, false));

        // A fresh clone per edit, so only the one edited field differs from the original.
        Settings edited = settings.clone();
        edited.getUserImportSettings().userImportSchedule = "0 0 3 * * ?";
        audit.auditDifference(settings, edited, AuditSession.SYSTEM);
        // One changed field in one settings part gives exactly one entry, of that part's event
        // type.
        assertEquals(1, logged.size());
        assertEquals(AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED, logged.getFirst().getEventType());
        // The entry text writes the field as an element carrying its new value; the text is the
        // failure message.
        assertTrue(logged.getFirst().getText().contains("<userImportSchedule>0 0 3 * * ?</userImportSchedule>"), logged.getFirst().getText());

        // a value without its own toString is written as JSON, without its secrets
        edited = settings.clone();
        edited.getGridCoreSettings().gridUrl = "https://grid.example.test";
        edited.getGridCoreSettings().password = "grid-s3cret";
        audit.auditDifference(settings, edited, AuditSession.SYSTEM);
        // The last entry is taken because the list already holds the schedule entry.
        String grid = logged.getLast().getText();
        assertTrue(grid.contains("\"gridUrl\":\"https://grid.example.test\"") && !grid.contains("grid-s3cret"), grid);
    }

    /** The audit's JSON of a vehicle network profile names its IP cameras without their passwords. */
    @Test
    void cameraOfAnAuditedProfileIsWrittenWithoutItsPassword() {
        VehicleNetworkProfile profile = VehicleNetworkProfile.create();
        VehicleNetworkProfileIpCamera camera = new VehicleNetworkProfileIpCamera();
        camera.setIpAddress("10.1.0.20");
        camera.setUsername("viewer");
        camera.setPassword("camera-s3cret");
        profile.getIpCameras().add(camera);
        // Serializes with the audit Gson directly: the address and username stay, the password
        // must not appear.
        String json = MetadataGsonBuilder.createAuditGson().toJson(profile);
        assertTrue(json.contains("\"ipAddress\":\"10.1.0.20\"") && !json.contains("camera-s3cret"), json);
    }

    /** A list of the same size whose duplicates differ is a change. */
    @Test
    void listWithOtherDuplicatesIsAudited() {
        List<AuditEntry> logged = new ArrayList<>();
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[] {Logic.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("log")) {
                        logged.add((AuditEntry) args[0]);
                    }
                    return null;
                });
        Listed before = new Listed();
        // Both lists have size 3 and the same distinct values {a, b}, but different counts. A
        // comparison by size plus containment would see no change.
        before.names = List.of("a", "a", "b");
        Listed after = new Listed();
        after.names = List.of("a", "b", "b");
        // This overload takes the event type explicitly, so any object, not only Settings, can be
        // audited.
        new AuditLogic(logic, null).auditDifference(before, after, AuditSession.SYSTEM, AuditEntry.EventType.USER_IMPORT_SETTINGS_UPDATED);
        assertEquals(1, logged.size());
    }

    /**
     * Minimal holder with one list field for the comparison to read.
     */
    private static class Listed {
        List<String> names;
    }
}
