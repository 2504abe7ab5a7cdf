/*
 * Lets record codecs use the DataInput and DataOutput interfaces over a ByteBuffer. Each read or
 * write first checks the remaining bytes through need or room, then moves the buffer's position.
 * The wrapper holds the caller's buffer itself, so position, limit and order changes made through
 * either view are seen by both. Fixed-size values follow the buffer's byte order, so switching to
 * little-endian with order() also changes readInt, writeShort and the UTF length prefix.
 */
package com.albenex.pss.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A {@link ByteBuffer} seen as a {@link DataInput} and {@link DataOutput}, for reading and writing
 * the binary records of device communications and recording files. Reading past the limit throws
 * {@link EOFException}, writing past it {@link IOException}, rather than the buffer's runtime
 * exceptions. The byte order is the buffer's (big-endian unless changed), also for the
 * DataInput/DataOutput methods.
 */
public final class CommsByteBuffer implements DataInput, DataOutput {

    /**
     * The only state; everything else, including position and order, lives in this shared buffer.
     */
    private final ByteBuffer buffer;

    private CommsByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** Reads and writes the buffer itself, from its position. */
    public static CommsByteBuffer wrap(ByteBuffer buffer) {
        return new CommsByteBuffer(buffer);
    }

    public static CommsByteBuffer wrap(byte[] bytes) {
        return new CommsByteBuffer(ByteBuffer.wrap(bytes));
    }

    public static CommsByteBuffer allocate(int capacity) {
        return new CommsByteBuffer(ByteBuffer.allocate(capacity));
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public CommsByteBuffer order(ByteOrder order) {
        buffer.order(order);
        return this;
    }

    public ByteOrder order() {
        return buffer.order();
    }

    public int position() {
        return buffer.position();
    }

    public CommsByteBuffer position(int position) {
        buffer.position(position);
        return this;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    /**
     * Checking before reading means a short record fails with EOFException and the position is
     * left unchanged; for example, readInt with 3 bytes left gives "Need 4 bytes, 3 left".
     */
    private void need(int n) throws EOFException {
        if (buffer.remaining() < n) {
            throw new EOFException("Need " + n + " bytes, " + buffer.remaining() + " left");
        }
    }

    /**
     * The write-side check throws a checked IOException before anything is put, so a failed write
     * leaves no partial value in the buffer.
     */
    private void room(int n) throws IOException {
        if (buffer.remaining() < n) {
            throw new IOException("No room for " + n + " bytes, " + buffer.remaining() + " left");
        }
    }

    // ---- reading

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // Checking len first makes a short buffer end in EOFException rather than
        // BufferUnderflowException.
        need(len);
        buffer.get(b, off, len);
    }

    public byte[] readBytes(int len) throws IOException {
        byte[] b = new byte[len];
        readFully(b);
        return b;
    }

    @Override
    public int skipBytes(int n) {
        // Clamps the skip to 0..remaining, so a negative n skips nothing and a large n stops at
        // the limit; n=10 with 4 left skips 4 and returns 4.
        int skip = Math.max(0, Math.min(n, buffer.remaining()));
        buffer.position(buffer.position() + skip);
        return skip;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    @Override
    public byte readByte() throws IOException {
        need(1);
        return buffer.get();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    @Override
    public short readShort() throws IOException {
        need(2);
        return buffer.getShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // The mask undoes sign extension: a stored 0xFFFF reads as 65535, not -1.
        return readShort() & 0xffff;
    }

    @Override
    public char readChar() throws IOException {
        need(2);
        return buffer.getChar();
    }

    @Override
    public int readInt() throws IOException {
        need(4);
        return buffer.getInt();
    }

    public long readUnsignedInt() throws IOException {
        // Widening with a long mask keeps values above Integer.MAX_VALUE; 0xFFFFFFFF reads as
        // 4294967295.
        return readInt() & 0xffffffffL;
    }

    @Override
    public long readLong() throws IOException {
        need(8);
        return buffer.getLong();
    }

    @Override
    public float readFloat() throws IOException {
        need(4);
        return buffer.getFloat();
    }

    @Override
    public double readDouble() throws IOException {
        need(8);
        return buffer.getDouble();
    }

    /** Reads up to a newline (dropping it and a preceding carriage return); null at the end. */
    @Override
    public String readLine() {
        if (!buffer.hasRemaining()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (buffer.hasRemaining()) {
            // Each byte becomes one char from 0 to 255, so multibyte UTF-8 text is not decoded by
            // this method.
            char c = (char) (buffer.get() & 0xff);
            if (c == '\n') {
                break;
            }
            sb.append(c);
        }
        int len = sb.length();
        // Only a carriage return at the very end of the line is dropped, so "ab\r\n" gives "ab".
        if (len > 0 && sb.charAt(len - 1) == '\r') {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }

    /** A string of an unsigned 16-bit length and that many UTF-8 bytes (not modified UTF-8). */
    @Override
    public String readUTF() throws IOException {
        // The length prefix is unsigned and follows the buffer's byte order, so it allows up to
        // 65535 bytes.
        int len = readUnsignedShort();
        return new String(readBytes(len), StandardCharsets.UTF_8);
    }

    // ---- writing

    @Override
    public void write(int b) throws IOException {
        writeByte(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        room(len);
        buffer.put(b, off, len);
    }

    public void write(ByteBuffer src) throws IOException {
        // Checking room before put reports overflow as IOException; put also advances src's
        // position past the copied bytes.
        room(src.remaining());
        try {
            buffer.put(src);
        } catch (BufferOverflowException | BufferUnderflowException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        writeByte(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) throws IOException {
        room(1);
        buffer.put((byte) v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        room(2);
        buffer.putShort((short) v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        room(2);
        buffer.putChar((char) v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        room(4);
        buffer.putInt(v);
    }

    public void writeUnsignedInt(long v) throws IOException {
        // Only the low 32 bits are kept, so 4294967295 is stored as the int -1, which
        // readUnsignedInt turns back into 4294967295.
        writeInt((int) v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        room(8);
        buffer.putLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        room(4);
        buffer.putFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        room(8);
        buffer.putDouble(v);
    }

    /** Writes the low byte of each character. */
    @Override
    public void writeBytes(String s) throws IOException {
        // One byte per character, so the needed room equals the string length; characters above
        // 255 lose their high byte.
        room(s.length());
        for (int i = 0; i < s.length(); i++) {
            buffer.put((byte) s.charAt(i));
        }
    }

    @Override
    public void writeChars(String s) throws IOException {
        room(2 * s.length());
        for (int i = 0; i < s.length(); i++) {
            buffer.putChar(s.charAt(i));
        }
    }

    /** Writes an unsigned 16-bit length and that many UTF-8 bytes (see {@link #readUTF()}). */
    @Override
    public void writeUTF(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The limit matches the unsigned 16-bit prefix and is checked before room, so an oversize
        // string fails with its own message.
        if (bytes.length > 0xffff) {
            throw new IOException("String too long: " + bytes.length + " bytes");
        }
        room(2 + bytes.length);
        // The cast keeps the low 16 bits; a 40000-byte string is stored as the short -25536 and
        // read back as 40000 by readUnsignedShort.
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }
}
