package com.albenex.pss.manager.logic.encryption.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Key states of the simulated KMS. */
class SimulatedKmsServiceTest {

    /** A revoked key cannot be activated again. */
    @Test
    void revokedKeyIsNotActivatedAgain(@TempDir Path dir) {
        KmsService service = new SimulatedKmsService(dir.resolve("keys.json").toString(), 0);
        String keyId = service.createNewKey().getKeyId();
        service.activateKey(keyId);
        service.revokeKey(keyId);
        assertFalse(service.activateKey(keyId).isSuccess());
    }
}
