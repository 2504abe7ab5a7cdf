package com.albenex.pss.manager.logic.device;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** Reading a device file through the agent's uploads. */
class ExternalAgentDownloadInputStreamTest {

    /** An upload that ends early is restarted; when the restarted one brings nothing, the short download fails. */
    @Test
    void downloadShortOfItsLengthFails() {
        ArrayDeque<byte[]> uploads = new ArrayDeque<>(List.of("abc".getBytes(), new byte[0]));
        ExternalAgentDownloadInputStream in = new ExternalAgentDownloadInputStream(new ExternalAgentDownloadStreamManager("http://server/upload/"),
                request -> ((StreamManagerFileReadRequest) request).handleUpload(new ByteArrayInputStream(uploads.pop()), null), 0, 6);
        assertThrows(IOException.class, in::readAllBytes);
    }
}
