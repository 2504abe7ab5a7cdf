/*
 * The first test runs CCVaultManager as a separate process with a QR configuration file and an
 * output path, against a local provisioning server, then reads the saved configuration. The second
 * repeats that registration, builds the device helper, service manager and vault logic around it,
 * and runs a vault upload task through an export task collection. The server then checks the
 * uploaded bytes. The third test shows the chunk scheduler starting a waiting job once the running
 * job has added its chunks.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultChunkUploadScheduler;
import com.albenex.pss.manager.export.CCVaultUploadTask;
import com.albenex.pss.manager.export.CreateTextFileTask;
import com.albenex.pss.manager.export.ExportTaskCollection;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.model.CCVaultUploadRecord;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.stubs.CCVaultProvisioningStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CCVaultManager registers as a vault device from a QR code's configuration (against a stand-in of the vault's
 * provisioning, the vault being an outside device): it fetches the device configuration, has its two certificates
 * signed and writes the device's vault configuration file. An export's vault upload task then uploads a file made by
 * an earlier task of the export through that registration.
 */
class CCVaultManagerTest {

    @Test
    void registersFromAQrConfiguration(@TempDir Path dir) throws Exception {
        try (CCVaultProvisioningStandIn vault = new CCVaultProvisioningStandIn()) {
            // The QR file holds one entry whose "u" is the local server's config endpoint, which
            // is where registration starts.
            Path qr = Files.writeString(dir.resolve("qr.json"), "{\"qr\":[{\"u\":\"" + vault.url() + "/config\"}]}");
            Path config = dir.resolve("vault-config.json");

            // -r gives the QR file and -c the file the configuration is written to; the process
            // output is returned for the checks.
            String output = ToolProcess.run(dir, 60, CCVaultManager.class.getName(), "-r", qr.toString(), "-c", config.toString());
            assertTrue(output.contains("Successfully registered device with the vault") && Files.exists(config)
                    && !output.contains(ToolProcess.NOT_ENDED), output);
            JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            // The saved host is the server's URL plus "/vault/", and both certificates must be
            // PEM-encoded.
            assertTrue(saved.get("vaultHost").getAsString().equals(vault.url() + "/vault/")
                    && saved.get("tlsCert").getAsString().startsWith("-----BEGIN CERTIFICATE-----")
                    && saved.get("signingCert").getAsString().startsWith("-----BEGIN CERTIFICATE-----"), saved.toString());
        }
    }

    @Test
    void exportUploadTaskUploadsAFileToTheVault(@TempDir Path dir) throws Throwable {
        try (CCVaultProvisioningStandIn vault = new CCVaultProvisioningStandIn()) {
            Path qr = Files.writeString(dir.resolve("qr.json"), "{\"qr\":[{\"u\":\"" + vault.url() + "/config\"}]}");
            Path config = dir.resolve("vault-config.json");
            // Registration is repeated because each test gets its own temporary directory.
            ToolProcess.run(dir, 60, CCVaultManager.class.getName(), "-r", qr.toString(), "-c", config.toString());

            // the registered device, and the server's logic as far as the export reaches it (its vault)
            CCVaultServiceManager[] manager = new CCVaultServiceManager[1];
            CCVaultHelper device = new CCVaultManager().new Helper(config.toString(), null) {
                @Override
                public CCVaultServiceManager getVaultServiceManager() {
                    return manager[0];
                }
            };
            manager[0] = new CCVaultV1ServiceManager(new CCVaultLogic.CryptoHandler().createSslContextFactory(device), device);
            CCVaultLogic[] vaultLogic = new CCVaultLogic[1];
            Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                    (p, m, a) -> m.getName().equals("ccVaultLogic") ? vaultLogic[0] : m.getReturnType() == boolean.class ? false : null);
            CCVaultChunkUploadScheduler chunks = CCVaultChunkUploadScheduler.create(3);
            // The overrides hand the export the registered device and the scheduler created above
            // instead of their own.
            vaultLogic[0] = new CCVaultLogic(logic, new PssServerListenerSet(logic)) {
                @Override
                public CCVaultHelper getHelper() {
                    return device;
                }

                @Override
                public CCVaultChunkUploadScheduler getChunkScheduler() {
                    return chunks;
                }
            };

            ExportJob job = new ExportJob();
            // nanoTime makes the signature differ between runs.
            job.setSignature("EX" + System.nanoTime());
            // The record is where completion of each uploaded file is noted; it is checked after
            // the run.
            job.setCcVaultIncidentUploadRecord(new CCVaultUploadRecord());
            ExportTaskHelper helper = new ExportTaskHelper(logic, job, dir.resolve("export").toFile(), false, null, null);
            // "clip bytes " is 11 characters, so the file is 99,000 bytes.
            String content = "clip bytes ".repeat(9000);
            CreateTextFileTask clip = new CreateTextFileTask(helper, "clip", ".mp4") {
                @Override
                protected String createContent() {
                    return content;
                }
            };
            ExportTaskCollection tasks = new ExportTaskCollection();
            // The clip task's output is the upload's source, named clip.mp4 and spanning 0 to 60
            // seconds.
            tasks.addTask(new CCVaultUploadTask(helper).initialise(null, "", new CCVaultUploadTask.ExportFile(null, clip.getOutput(),
                    "clip.mp4", new Date(0), new Date(60_000), null), null));
            tasks.run();

            // The server's completed upload must equal the content byte for byte.
            assertArrayEquals(content.getBytes(StandardCharsets.UTF_8), vault.completedUpload("clip.mp4"));
            assertTrue(job.getCcVaultIncidentUploadRecord().isCompleted("clip.mp4"));
            // Shut down after the checks, so the upload has finished before its threads stop.
            manager[0].shutdown();
            chunks.shutdown();
        }
    }

    @Test
    void aJobStartsOnceTheRunningJobHasAddedItsChunks() {
        CCVaultChunkUploadScheduler scheduler = CCVaultChunkUploadScheduler.create(3);
        ExportJob first = new ExportJob();
        ExportJob second = new ExportJob();
        boolean[] secondStarted = new boolean[1];
        // the first job adds its chunks as soon as it is started
        scheduler.registerExportJob(first, () -> scheduler.addChunks(first, List.of()));
        scheduler.registerExportJob(second, () -> secondStarted[0] = true);
        scheduler.shutdown();
        // Checked after shutdown, so the second job's start must have run by the time shutdown
        // returns.
        assertTrue(secondStarted[0]);
    }
}
