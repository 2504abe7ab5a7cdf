/*
 * Splits frames with the ucam header layout, allowing frames up to 10,000,000 bytes.
 */
package com.albenex.pss.ivr.input.uvc;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class UcamFrameDecoder extends LengthFieldBasedFrameDecoder {

    public UcamFrameDecoder() {
        super(10000000, 4, 4, 8, 0);
       
    } 
}
