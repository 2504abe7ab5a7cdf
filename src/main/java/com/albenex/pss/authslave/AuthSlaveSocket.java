/*
 * Frames each JSON message with a 4-byte big-endian length prefix. Manager and child use the same
 * framing, so each side reads exactly one message per send. readMessage returns null when the
 * stream ends before a full frame, and both sides treat that as the peer closing.
 */
package com.albenex.pss.authslave;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class AuthSlaveSocket implements AutoCloseable {

    private Socket s;
    private InputStream sin;
    private OutputStream sout;
    private Gson gson;

    AuthSlaveSocket(Socket s) throws IOException {
        this.s = s;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        sin = s.getInputStream();
        sout = s.getOutputStream();
    }

    @Override
    public void close() {
        try {
            s.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public void sendMessage(Object dto) throws IOException {
        String json = gson.toJson(dto);
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        byte[] lenBytes = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(lenBytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        // The prefix counts UTF-8 bytes, not characters: the JSON {"a":1} is 7 bytes and gets the
        // prefix 00 00 00 07.
        bb.putInt(jsonBytes.length);
        sout.write(lenBytes);
        sout.write(jsonBytes);
    }

    public <T> T readMessage(Class<T> cls) throws IOException {
        byte[] lenBytes = new byte[4];
        if (!readAll(lenBytes)) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(lenBytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        int len = bb.getInt();
        byte[] jsonBytes = new byte[len];
        if (!readAll(jsonBytes)) {
            return null;
        }
        String json = new String(jsonBytes, StandardCharsets.UTF_8);
        return gson.fromJson(json, cls);
    }

    private boolean readAll(byte[] bytes) throws IOException {
        int offset = 0;
        // read may return fewer bytes than requested, so it is repeated until the array is full.
        while (offset < bytes.length) {
            int read = sin.read(bytes, offset, bytes.length - offset);
            // End of stream returns false here; a socket read timeout surfaces instead as an
            // exception from read.
            if (read <= 0) {
                return false;
            }
            offset += read;
        }
        return true;
    }
}
