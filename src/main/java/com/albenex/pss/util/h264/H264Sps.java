package com.albenex.pss.util.h264;

import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange.ColorRange;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange.PixelFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The values of an H.264 sequence parameter set (ITU-T H.264 7.3.2.1) that the server uses: the
 * frame size after cropping, the chroma format and bit depth, whether frames are always coded as
 * frames, and the colour range.
 */
public class H264Sps {

    public int profile_idc;
    public int level_idc;
    public int chroma_format_idc = 1;
    public int bit_depth_luma = 8;
    public boolean frame_mbs_only_flag;
    public boolean video_full_range_flag;
    /** Frame width in pixels, cropping applied. */
    public int frameWidth;
    /** Frame height in pixels, cropping applied. */
    public int frameHeight;

    /** Decodes an SPS NAL unit (with its one-byte header). */
    public H264Sps(ByteBuffer nal) throws IOException {
        BitReader r = new BitReader(nal, 1);
        profile_idc = r.bits(8);
        r.skip(8); // constraint flags and reserved bits
        level_idc = r.bits(8);
        r.ue(); // seq_parameter_set_id
        if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 || profile_idc == 244 || profile_idc == 44
                || profile_idc == 83 || profile_idc == 86 || profile_idc == 118 || profile_idc == 128 || profile_idc == 138
                || profile_idc == 139 || profile_idc == 134 || profile_idc == 135) {
            chroma_format_idc = r.ue();
            if (chroma_format_idc == 3) {
                r.skip(1); // separate_colour_plane_flag
            }
            bit_depth_luma = r.ue() + 8;
            r.ue(); // bit_depth_chroma_minus8
            r.skip(1); // qpprime_y_zero_transform_bypass_flag
            if (r.flag()) { // seq_scaling_matrix_present_flag
                int lists = chroma_format_idc != 3 ? 8 : 12;
                for (int i = 0; i < lists; i++) {
                    if (r.flag()) {
                        skipScalingList(r, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        r.ue(); // log2_max_frame_num_minus4
        int pocType = r.ue();
        if (pocType == 0) {
            r.ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (pocType == 1) {
            r.skip(1); // delta_pic_order_always_zero_flag
            r.se(); // offset_for_non_ref_pic
            r.se(); // offset_for_top_to_bottom_field
            int n = r.ue();
            for (int i = 0; i < n; i++) {
                r.se();
            }
        }
        r.ue(); // max_num_ref_frames
        r.skip(1); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = r.ue() + 1;
        int heightInMapUnits = r.ue() + 1;
        frame_mbs_only_flag = r.flag();
        if (!frame_mbs_only_flag) {
            r.skip(1); // mb_adaptive_frame_field_flag
        }
        r.skip(1); // direct_8x8_inference_flag
        int cropLeft = 0;
        int cropRight = 0;
        int cropTop = 0;
        int cropBottom = 0;
        if (r.flag()) { // frame_cropping_flag
            cropLeft = r.ue();
            cropRight = r.ue();
            cropTop = r.ue();
            cropBottom = r.ue();
        }
        int frameHeightInMbs = (2 - (frame_mbs_only_flag ? 1 : 0)) * heightInMapUnits;
        int cropUnitX = 1;
        int cropUnitY = 2 - (frame_mbs_only_flag ? 1 : 0);
        if (chroma_format_idc == 1 || chroma_format_idc == 2) {
            cropUnitX = 2;
            cropUnitY *= chroma_format_idc == 1 ? 2 : 1;
        }
        frameWidth = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
        frameHeight = frameHeightInMbs * 16 - cropUnitY * (cropTop + cropBottom);
        try {
            if (r.flag()) { // vui_parameters_present_flag
                if (r.flag()) { // aspect_ratio_info_present_flag
                    if (r.bits(8) == 255) { // Extended_SAR
                        r.skip(32);
                    }
                }
                if (r.flag()) { // overscan_info_present_flag
                    r.skip(1);
                }
                if (r.flag()) { // video_signal_type_present_flag
                    r.skip(3); // video_format
                    video_full_range_flag = r.flag();
                }
            }
        } catch (IOException e) {
            // a truncated VUI leaves the defaults
        }
    }

    private static void skipScalingList(BitReader r, int size) throws IOException {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                next = (last + r.se() + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }

    /**
     * The pixel format (as ffmpeg names it) and range: the chroma format and bit depth give the
     * format, and full range 8-bit video is the "j" (JPEG range) variant.
     */
    public PixelFormatAndRange computePixelFormat() {
        ColorRange range = video_full_range_flag ? ColorRange.PC : ColorRange.TV;
        boolean tenBit = bit_depth_luma > 8;
        PixelFormat pf = switch (chroma_format_idc) {
            case 0 -> PixelFormat.GRAY;
            case 2 -> tenBit ? PixelFormat.YUV422P10LE : (video_full_range_flag ? PixelFormat.YUVJ422P : PixelFormat.YUV422P);
            case 3 -> tenBit ? PixelFormat.YUV444P10LE : (video_full_range_flag ? PixelFormat.YUVJ444P : PixelFormat.YUV444P);
            default -> tenBit ? PixelFormat.YUV420P10LE : (video_full_range_flag ? PixelFormat.YUVJ420P : PixelFormat.YUV420P);
        };
        return new PixelFormatAndRange(pf, range);
    }
}
