/*
 * Gathers named input streams and writes them into the response body only when the response is
 * streamed. The body goes through the download logic's hashing stream. Order matters: without a
 * password, only the first input added is sent. Every input stream is closed after writing,
 * whether writing succeeded or threw.
 */
package com.albenex.pss.manager.webserver.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.StreamingOutput;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Builds the body of a device configuration download. With a password, every file added goes into
 * a zip archive encrypted with AES-256 under that password; without one, only the first file (the
 * configuration XML) is sent, as it is. The body is checksummed like other downloads.
 */
public class DeviceConfigDownloadEntityBuilder {

    /**
     * Pairs an entry name with its stream. The name is used only as the file name inside the zip.
     */
    private record Input(String name, InputStream stream) {
    }

    private final String password;
    private final List<Input> inputs = new ArrayList<>();

    public DeviceConfigDownloadEntityBuilder(String password) {
        // An empty password is turned into null, so it gives a plain download and never a zip with
        // an empty password.
        this.password = StringUtil.isEmpty(password) ? null : password;
    }

    /**
     * Only the stream is kept. The known length is dropped.
     */
    public void addInput(String name, HttpUtil.InputStreamWithLength input) {
        inputs.add(new Input(name, input.inputStream()));
    }

    public void addStringInput(String name, String content) {
        // Null content becomes an empty entry. Text is encoded as UTF-8.
        inputs.add(new Input(name, new ByteArrayInputStream((content == null ? "" : content).getBytes(StandardCharsets.UTF_8))));
    }

    public StreamingOutput build(Logic logic, HttpServletResponse response) {
        // The write method is handed over as a callback. The inputs list is read only when it
        // runs, not here.
        return logic.downloadLogic().createHashingStream(response, this::write);
    }

    private void write(OutputStream output) throws IOException {
        try {
            if (password == null) {
                if (!inputs.isEmpty()) {
                    // Any later inputs are skipped here, but the finally block still closes them.
                    inputs.get(0).stream().transferTo(output);
                }
                return;
            }
            // One parameter object serves all entries. Only the file name changes per entry.
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            try (ZipOutputStream zip = new ZipOutputStream(output, password.toCharArray())) {
                for (Input input : inputs) {
                    parameters.setFileNameInZip(input.name());
                    zip.putNextEntry(parameters);
                    input.stream().transferTo(zip);
                    // Each entry is closed before the next one is started.
                    zip.closeEntry();
                }
            }
        } finally {
            // Runs on both paths, so each stream is closed once it has been written or skipped.
            for (Input input : inputs) {
                input.stream().close();
            }
        }
    }
}
