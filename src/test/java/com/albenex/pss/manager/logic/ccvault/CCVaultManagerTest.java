package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.stubs.CCVaultProvisioningStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CCVaultManager registers as a vault device from a QR code's configuration (against a stand-in of the vault's
 * provisioning, the vault being an outside device): it fetches the device configuration, has its two certificates
 * signed and writes the device's vault configuration file.
 */
class CCVaultManagerTest {

    @Test
    void registersFromAQrConfiguration(@TempDir Path dir) throws Exception {
        try (CCVaultProvisioningStandIn vault = new CCVaultProvisioningStandIn()) {
            Path qr = Files.writeString(dir.resolve("qr.json"), "{\"qr\":[{\"u\":\"" + vault.url() + "/config\"}]}");
            Path config = dir.resolve("vault-config.json");

            String output = ToolProcess.run(dir, 60, CCVaultManager.class.getName(), "-r", qr.toString(), "-c", config.toString());
            assertTrue(output.contains("Successfully registered device with the vault") && Files.exists(config)
                    && !output.contains(ToolProcess.NOT_ENDED), output);
            JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            assertTrue(saved.get("vaultHost").getAsString().equals(vault.url() + "/vault")
                    && saved.get("tlsCert").getAsString().startsWith("-----BEGIN CERTIFICATE-----")
                    && saved.get("signingCert").getAsString().startsWith("-----BEGIN CERTIFICATE-----"), saved.toString());
        }
    }
}
