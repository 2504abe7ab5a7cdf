package com.albenex.pss.util.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

/**
 * Media data box (mdat) read without loading its data: only where it lies is remembered.
 * Unlike the library's box it tolerates recordings cut short, whose mdat header announces more
 * data than the file holds; such a box ends at the end of the file.
 */
public class PssMediaDataBox implements Box {

    public static final String TYPE = "mdat";

    private Container parent;
    private DataSource dataSource;
    private ByteBuffer header;
    private long offset;
    private long contentOffset;
    private long contentSize;
    private boolean truncated;

    @Override
    public Container getParent() {
        return parent;
    }

    @Override
    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public long getSize() {
        return (header == null ? 8 : header.limit()) + contentSize;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    /** The file position of the box's data, just after its header. */
    public long getContentOffset() {
        return contentOffset;
    }

    public long getContentSize() {
        return contentSize;
    }

    /** Whether the header announced more data than the file holds. */
    public boolean isTruncated() {
        return truncated;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        if (header != null) {
            ByteBuffer h = header.duplicate();
            h.rewind();
            while (h.hasRemaining()) {
                writableByteChannel.write(h);
            }
        }
        if (dataSource != null && contentSize > 0) {
            long done = 0;
            while (done < contentSize) {
                long n = dataSource.transferTo(contentOffset + done, contentSize - done, writableByteChannel);
                if (n <= 0) {
                    throw new IOException("Could not copy mdat data");
                }
                done += n;
            }
        }
    }

    @Override
    public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        this.dataSource = dataSource;
        ByteBuffer h = header.duplicate();
        h.rewind();
        this.header = ByteBuffer.allocate(h.remaining());
        this.header.put(h);
        this.header.flip();
        this.contentOffset = dataSource.position();
        this.offset = contentOffset - this.header.limit();
        long available = Math.max(0, dataSource.size() - contentOffset);
        if (contentSize > available) {
            this.truncated = true;
            contentSize = available;
            long size = this.header.limit() + contentSize;
            if (this.header.getInt(0) == 1) {
                this.header.putLong(8, size);
            } else if (this.header.getInt(0) != 0) {
                this.header.putInt(0, (int) size);
            }
        }
        this.contentSize = contentSize;
        dataSource.position(contentOffset + contentSize);
    }

    @Override
    public String toString() {
        return "PssMediaDataBox[offset=" + offset + ", contentSize=" + contentSize + (truncated ? ", truncated" : "") + "]";
    }
}
