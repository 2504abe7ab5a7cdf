/*
 * Wraps an avcC box whose data buffer is rewound before each read, so the size and the copy cover
 * the buffer from position 0 to its limit, whatever earlier reads left.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.UnknownBox;
import com.albenex.pss.util.IoUtil;

import java.nio.ByteBuffer;

// avcC box that keeps its raw bytes

public class MyAvccBox extends UnknownBox {

    public MyAvccBox() {
        super("avcC");
    }

    public static MyAvccBox create(final ByteBuffer bb) {
        final MyAvccBox myAvccBox = new MyAvccBox();
        myAvccBox.setData(bb);
        return myAvccBox;
    }

    public int getDataSize() {
        return getData().rewind().remaining();
    }

    public byte[] getBytes() {
        return IoUtil.toByteArray(getData().rewind());
    }
}
