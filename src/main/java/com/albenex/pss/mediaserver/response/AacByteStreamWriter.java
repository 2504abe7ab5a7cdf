package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Allows padding of AAC frames, e.g. for re-framing to a constant size, by
 * adding (empty) FIL records to the end of the frame.
 *
 */
public class AacByteStreamWriter {
    /**
     * Three-bit AAC syntactic element ids used when writing padding: FIL records carry the
     * padding, END terminates the raw data block.
     */
    private static byte FIL = 6;
    private static byte END = 7;

    private ByteBuffer buffer;
    /**
     * Partially filled output byte; bits are placed from the most significant end downwards.
     */
    byte currentByte;
    /**
     * Number of free low-order bits still left in currentByte, from 8 (empty) down to 1.
     */
    int byteSpace = 8;

    public AacByteStreamWriter(int capacity) {
        this(ByteBuffer.allocate(capacity), (byte) 0, 8);
    }

    private AacByteStreamWriter(ByteBuffer buffer, byte currentByte, int byteSpace) {
        this.buffer = buffer;
        this.currentByte = currentByte;
        this.byteSpace = byteSpace;
    }

    /**
     * Pads an AAC frame with a bitstream section containing a series of
     * FIL records. The limit of the frame is reduced by one byte, since its
     * last byte is included at the start of the returned padding.
     *
     * @param frame           the AAC frame to pad, or null
     * @param additionalBytes the number of additional bytes to add
     * @return a new ByteBuffer containing the padding to append to the
     * trimmed frame, or null if no padding was requested.
     */
    public static ByteBuffer padAacFrame(ByteBuffer frame, int additionalBytes) {
        // Zero padding means the frame is used as is and the caller appends nothing.
        if (additionalBytes == 0) {
            return null;
        } else if (frame == null || frame.remaining() == 0) {
            // With no frame bits to extend, the padding is simply zero bytes of the requested
            // length.
            return ByteBuffer.allocate(additionalBytes);
        }

        byte lastByte = frame.get(frame.limit() - 1);

        // for the last byte, the actual bitstream is only in the most
        // significant bits. therefore, let's remove the last byte:
        frame.limit(frame.limit() - 1);

        // also, we keep a tally of the number of "empty" bits in the last
        // byte - we can additionally use these positions in order to write the
        // new data, so that we have to minimize the additional byte use of the
        // FIL headers and padding.
        int emptyBits = countEmptyBits(lastByte);
        // An all-zero last byte leaves no set bit to locate the end of the bitstream, so padding
        // is plain zero bytes, the first of which re-emits the trimmed last byte.
        if (emptyBits > 7) {
            // cannot actually do anything without writing an additional byte,
            // so just return a new array
            return ByteBuffer.allocate(additionalBytes + 1);
        }

        // we need to "unset" this bit so that we can write in it
        lastByte &= (byte) (~(1 << emptyBits));

        // One extra byte because the trimmed last frame byte is re-emitted at the start of the
        // padding buffer.
        AacByteStreamWriter writer = new AacByteStreamWriter(
                ByteBuffer.allocate(additionalBytes + 1), lastByte, emptyBits);

        // Starting as true skips the FIL header on the first pass, since the bit just cleared in
        // lastByte is taken to hold the tail of an earlier element.
        boolean writtenFilHeader = true; // to emulate behavior on previous loop
        while (true) {
            int bitsToFill = writer.bitSpaceRemaining();
            if (!writtenFilHeader) {
                // A FIL needs its 3-bit id, a 4-bit count and one whole payload byte, so under 11
                // free bits only END fits; with exactly 3 bits left, it closes the buffer exactly.
                if (bitsToFill < 8 + 3) {
                    // we are requesting an fil of less than 2 bytes which is
                    // not possible since the header itself takes up the first
                    // byte. thus, just fill up the remaining bits with an END
                    // block.
                    writer.write(END, 3);
                    break;
                }
                writer.write(FIL, 3);
                bitsToFill -= 3;
                writtenFilHeader = true;
            }

            // a single fil holds at most 270 bytes; larger paddings are split
            // into several fil records.
            int bytesToWrite = Math.min(270, (bitsToFill - 7) / 8);
            // Counts of 15 and more use the escape value 15 plus an 8-bit extra count; 15 + 255
            // caps one record at 270 bytes.
            if (bytesToWrite >= 15) {
                writer.write(15, 4);
                writer.write(bytesToWrite - 15, 8);
                // The extra count byte takes up one of the reserved payload bytes, so one fewer is
                // written as payload.
                bytesToWrite--; // + 8 bit for extra size byte
            } else {
                writer.write(bytesToWrite, 4);
            }

            if (bytesToWrite > 0) {
                // First payload byte: an extension type in its upper nibble followed by four zero
                // bits.
                writer.write(16, 8);
                if (bytesToWrite > 1) {
                    // fill the remaining payload with the 0xa5 pattern
                    writer.writeMultiBytes(0xa5, bytesToWrite - 1);
                }
            }
            // The next pass must begin another FIL record or finish with END.
            writtenFilHeader = false;
        }

        writer.finish();
        return writer.buffer;
    }

    public int bitSpaceRemaining() {
        // Example: 3 bytes remaining and 5 free bits in currentByte give (3 - 1) * 8 + 5 = 21
        // bits; the last buffer byte is kept for the pending currentByte.
        return (buffer.remaining() - 1) * 8 + byteSpace;
    }

    public void write(int v, int bits) {
        while (bits > 0) {
            int bitsInThisByte = Math.min(byteSpace, bits);
            // Aligns the top bits of v under the free bits; this only places bits correctly when
            // the value fits in the free space, as with the 3, 4 and 8 bit writes at byte-aligned
            // or tail positions used above.
            currentByte |= (byte) (v << byteSpace >> bits);
            byteSpace -= bitsInThisByte;
            bits -= bitsInThisByte;

            // A full byte is flushed to the buffer and a fresh one started; buffer overflow throws
            // BufferOverflowException.
            if (byteSpace == 0) {
                buffer.put(currentByte);
                currentByte = 0;
                byteSpace = 8;
            }
        }
    }

    /**
     * Writes the 8-bit value times times at any bit offset, using whole-byte puts for the middle
     * repetitions.
     */
    public void writeMultiBytes(int value, int times) {
        if (times == 0) {
            return;
        }
        // we basically want to write the same pattern over and over again.
        // first, we write the upper bits of the pattern to get us up to a
        // byte boundary:
        int partialStartBits = byteSpace;
        // Bits of the pattern that fall into the next byte; 0 when the writer is byte aligned.
        int partialEndBits = 8 - byteSpace;

        // start with upper bits of original pattern
        write(value >>> 8 - partialStartBits, partialStartBits);

        // make a rotated pattern after that, so that each whole byte
        // continues the pattern from the current bit position
        byte rot = (byte) ((value | (value << 8)) >>> partialEndBits);

        // write the rotated pattern (times - 1) times, in larger chunks first
        if (times > 32) {
            byte[] dt = new byte[32];
            Arrays.fill(dt, rot);
            // Bulk copies of 32 bytes reduce per-byte put calls on long paddings; the loop keeps
            // times at least 1 for the tail below.
            while (times > 32) {
                buffer.put(dt);
                times -= 32;
            }
        }
        for (int i = 1; i < times; ++i) {
            buffer.put(rot);
        }

        // then the lower bits of the pattern to complete the last repetition
        write(value & ((1 << partialEndBits) - 1), partialEndBits);
    }

    public void finish() {
        // A partly filled byte is still written out, with its unused low bits left zero.
        if (byteSpace != 8) {
            buffer.put(currentByte);
        }
        // Position back to 0 so the caller reads the padding from the start; the limit stays at
        // capacity.
        buffer.rewind();
    }

    private static int countEmptyBits(byte value) {
        // number of trailing zero bits, or 8 if no bit is set
        int c = 8;
        // Keeps only the lowest set bit; for 0x58 this gives 0x08, so c ends at 3.
        value &= -value;
        if (value != 0) c--;
        if ((value & 0x0F) != 0) c -= 4;
        if ((value & 0x33) != 0) c -= 2;
        if ((value & 0x55) != 0) c--;
        return c;
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Logs the padding for single and two-byte frames whose lowest set bit sits at each position.
     */
    public static void main(String args[]) {
        test(new byte[]{(byte) 0xe0}, 8);
        test(new byte[]{(byte) 0x70}, 8);
        test(new byte[]{(byte) 0x38}, 8);
        test(new byte[]{(byte) 0x1c}, 8);
        test(new byte[]{(byte) 0x0e}, 8);
        test(new byte[]{(byte) 0x07}, 8);
        test(new byte[]{(byte) 0x03, (byte) 0x80}, 8);
        test(new byte[]{(byte) 0x01, (byte) 0xC0}, 8);
    }

    private static void test(byte[] data, int targetLength) {
        LOG.info("FROM: ");
        ByteBuffer src = ByteBuffer.wrap(data);
        Mp4FileVideoSource.dumpBytes("  ", src);

        LOG.info("PAD(%s): ", targetLength);
        ByteBuffer padding = padAacFrame(src, targetLength - data.length);

        // src has had its last byte trimmed by the padding
        Mp4FileVideoSource.dumpBytes("  ", src);
        if (padding == null) {
            LOG.info("  <no padding>");
        } else {
            Mp4FileVideoSource.dumpBytes("  ", padding);
        }
    }
}
