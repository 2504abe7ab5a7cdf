/*
 * Decides whether an ffprobe stream is progressive H.264 whose pixel format can be derived from
 * its own extradata. The hex-dump extradata is turned into bytes, and the pixel format H264Util
 * derives from them must equal ffprobe's pix_fmt. The SPS parsed from the same bytes must also
 * have frame_mbs_only_flag set, and any missing piece or decode error yields false.
 */
package com.albenex.pss.importer;

import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.h264.H264Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class H264StreamInspector
{
    private static final Log LOG = Log.makeLog();

    public static boolean isNonInterlaceH264StreamWithRecognizedPixelFormat(com.albenex.pss.importer.FfProbeJsonOutput.Stream s)
    {
        // A null field_order passes; any other value except progressive rejects the stream.
        if (s.field_order != null && !"progressive".equals(s.field_order))
            return false;

        byte extraData[] = decodeExtraData(s.extradata);
        PixelFormatAndRange pf = H264Util.computePixelFormat(extraData);
        if (!StringUtil.areEqual(pf.pixelFormat.getFfmpegName(), s.pix_fmt))
            return false;

        H264ExtraData ed = H264ExtraData.fromCodecExtraData(extraData);
        if (ed == null)
            return false;
        H264Sps sps;
        try
        {
            sps = ed.decodeSps();
            if (sps == null)
                return false;
        }
        catch (IOException e)
        {
            // Decode errors are logged and reported as a non-match instead of being thrown.
            LOG.info("Failed to decode SPS: %s", e.getMessage());
            return false;
        }
        // In H.264 a set frame_mbs_only_flag means every picture is coded as a frame, never as
        // interlaced fields.
        if (sps.frame_mbs_only_flag)
        {
            return true;
        }
        return false;
    }

    /*
     * Converts FFmpeg's extradata output in hex-dump format into bytes.
     */
    private static byte[] decodeExtraData(String extradata)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRemainingOnLine = 0;
        int whitespaceRemainingOnLine = 0;
        // Text before a line's colon, such as an offset column, is skipped on the first line
        // because the byte budget starts at zero.
        boolean awaitColon = true;
        boolean haveNibble = false;
        int nibble = 0;
        for (char c : extradata.toCharArray())
        {
            if (c == ':' && awaitColon)
            {
                awaitColon = false;
                // After a colon a line yields at most 16 bytes and tolerates 8 spaces; a ninth
                // space zeroes the budget, so the rest of that line is ignored.
                bytesRemainingOnLine = 16;
                whitespaceRemainingOnLine = 8;
            }
            else if (c == ' ')
            {
                if (whitespaceRemainingOnLine-- <= 0)
                    bytesRemainingOnLine = 0; // abort this line on something that isn't hex
            }
            else if (c == '\n')
                awaitColon = true;
            else if (bytesRemainingOnLine > 0)
            {
                int hexNibble = -1;
                // Only digits and lowercase a to f count; any other character is ignored.
                if (c >= '0' && c <= '9')
                    hexNibble = c - '0';
                else if (c >= 'a' && c <= 'f')
                    hexNibble = c - 'a' + 10;
                if (hexNibble >= 0)
                {
                    if (haveNibble)
                    {
                        // The first nibble is the high half: 00000000: 0164 001f yields 0x01,
                        // 0x64, 0x00, 0x1f.
                        baos.write((nibble << 4) | hexNibble);
                        haveNibble = false;
                        --bytesRemainingOnLine;
                    }
                    else
                    {
                        nibble = hexNibble;
                        haveNibble = true;
                    }
                }
            }
        }
        return baos.toByteArray();
    }
}
