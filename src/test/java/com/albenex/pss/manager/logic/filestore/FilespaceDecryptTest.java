package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.testsupport.StartedService;
import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The FilespaceDecrypt tool decrypts a copy of an encrypted file space (made here with the server's own
 * encrypting driver) into a plain folder, given the file space's key; a wrong key is refused.
 */
class FilespaceDecryptTest {

    @Test
    void decryptsAnEncryptedFileSpace() throws Exception {
        StartedService s = StartedService.get();
        SecurityUtil.setupProviders();
        Path encrypted = Files.createTempDirectory("media-filespace");
        Path plain = encrypted.resolveSibling(encrypted.getFileName() + "-plain");
        FileSpaceEncryptionKey key = FileStoreDriverFactoryImpl.newEncryptionKey();
        FileStoreDriver driver = FileStoreDriverFactoryImpl.createEncryptedDriverIfRequired(
                new FileStoreFileSystemDriver(encrypted.toFile(), null, 4096, true), key, Optional.empty());
        driver.init();
        assertTrue(FileStoreValidator.validateDriver(driver, FileStoreValidator.ANY_BASESTATION, true, false, false).isSuccess());
        driver.writeTextFile("camera/notes.txt", "media filespace text", false);
        driver.close();
        assertFalse(Files.readString(encrypted.resolve("camera/notes.txt"), java.nio.charset.StandardCharsets.ISO_8859_1)
                .contains("media filespace text"));
        Path keyFile = encrypted.resolveSibling(encrypted.getFileName() + ".key");
        Files.writeString(keyFile, new Gson().toJson(key));

        String output = s.runTool(FilespaceDecrypt.class.getName(), encrypted.toString(), plain.toString(), keyFile.toString());
        assertEquals("media filespace text", Files.readString(plain.resolve("camera/notes.txt")), output);
        assertFalse(Files.exists(plain.resolve("_PSS_filesystem")), output);

        Files.writeString(keyFile, new Gson().toJson(FileStoreDriverFactoryImpl.newEncryptionKey()));
        String refused = s.runTool(FilespaceDecrypt.class.getName(), encrypted.toString(), plain + "-2", keyFile.toString());
        assertTrue(refused.contains("was not encrypted with this key"), refused);
    }
}
