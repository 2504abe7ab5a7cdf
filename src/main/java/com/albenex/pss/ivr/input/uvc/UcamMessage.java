/*
 * One decoded ucam frame: its header fields plus a retained payload slice that the receiver must
 * release.
 */
package com.albenex.pss.ivr.input.uvc;

import io.netty.buffer.ByteBuf;

public class UcamMessage {

    public short type;
    public short streamId;
    public int length;
    public long timestamp;
    
    public ByteBuf data;
}
