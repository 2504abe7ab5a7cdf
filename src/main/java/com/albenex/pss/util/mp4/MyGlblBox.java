package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.UnknownBox;
import com.albenex.pss.util.IoUtil;

// glbl box that keeps its raw bytes

public class MyGlblBox extends UnknownBox {
    public MyGlblBox() {
        super("glbl");
    }

    /**
     * Rewinds the stored buffer first so that all of its bytes are copied.
     */
    public byte[] getBytes() {
        return IoUtil.toByteArray(getData().rewind());
    }
}
