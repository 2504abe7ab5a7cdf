package com.albenex.pss.util.h265;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264Util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

/**
 * The parameter sets (VPS, SPS and PPS NAL units) of an H.265 stream: the codec extra data of
 * the server's video metadata. That extra data is an HEVC decoder configuration record (the body
 * of an MP4 hvcC box); Annex B data is also read.
 */
public class H265ExtraData {

    private static final Log LOG = Log.makeLog();

    private static final int NAL_VPS = 32;
    private static final int NAL_SPS = 33;
    private static final int NAL_PPS = 34;

    private final List<byte[]> vps = new ArrayList<>();
    private final List<byte[]> sps = new ArrayList<>();
    private final List<byte[]> pps = new ArrayList<>();

    private H265ExtraData() {
    }

    private void add(ByteBuffer nal) {
        if (nal.remaining() < 2) {
            return;
        }
        ByteBuffer d = nal.duplicate();
        byte[] b = new byte[d.remaining()];
        d.get(b);
        switch ((b[0] >> 1) & 0x3f) {
            case NAL_VPS -> vps.add(b);
            case NAL_SPS -> sps.add(b);
            case NAL_PPS -> pps.add(b);
            default -> {
            }
        }
    }

    /** The parameter sets among the NAL units (without start codes or lengths); null if there are none. */
    public static H265ExtraData fromNals(List<ByteBuffer> nals) {
        if (nals == null) {
            return null;
        }
        H265ExtraData ed = new H265ExtraData();
        for (ByteBuffer nal : nals) {
            ed.add(nal);
        }
        return ed.vps.isEmpty() && ed.sps.isEmpty() && ed.pps.isEmpty() ? null : ed;
    }

    /** Reads codec extra data: an HEVC decoder configuration record, or Annex B NAL units; null if unreadable. */
    public static H265ExtraData fromCodecExtraData(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        if (data[0] == 0 && data[1] == 0 && (data[2] == 1 || (data[2] == 0 && data[3] == 1))) {
            return fromNals(H264Util.parseAnnexBNalUnits(ByteBuffer.wrap(data)));
        }
        try {
            HevcDecoderConfigurationRecord record = new HevcDecoderConfigurationRecord();
            record.parse(ByteBuffer.wrap(data));
            List<ByteBuffer> nals = new ArrayList<>();
            for (HevcDecoderConfigurationRecord.Array a : record.getArrays()) {
                for (byte[] nal : a.nalUnits) {
                    nals.add(ByteBuffer.wrap(nal));
                }
            }
            return fromNals(nals);
        } catch (RuntimeException e) {
            LOG.warn("Can't read HEVC configuration record: %s", e.getMessage());
            return null;
        }
    }

    /**
     * The HEVC decoder configuration record (hvcC box body), with 4-byte NAL lengths and the
     * general profile, tier, level, chroma format and bit depths from the SPS; null without an
     * SPS or with one that can't be read.
     * @param arrayCompleteness whether the record holds all the parameter sets of their kinds
     */
    public HevcDecoderConfigurationRecord toMp4ConfigRecord(boolean arrayCompleteness) {
        if (sps.isEmpty()) {
            return null;
        }
        try {
            SpsFacts f = new SpsFacts(sps.get(0));
            HevcDecoderConfigurationRecord r = new HevcDecoderConfigurationRecord();
            r.setConfigurationVersion(1);
            r.setGeneral_profile_space(f.profileSpace);
            r.setGeneral_tier_flag(f.tier);
            r.setGeneral_profile_idc(f.profileIdc);
            r.setGeneral_profile_compatibility_flags(f.compatibilityFlags);
            r.setProgressive_source_flag(f.progressive);
            r.setInterlaced_source_flag(f.interlaced);
            r.setNon_packed_constraint_flag(f.nonPacked);
            r.setFrame_only_constraint_flag(f.frameOnly);
            r.setGeneral_constraint_indicator_flags(f.constraintFlags);
            r.setGeneral_level_idc(f.levelIdc);
            r.setMin_spatial_segmentation_idc(0);
            r.setParallelismType(0);
            r.setChromaFormat(f.chromaFormatIdc);
            r.setBitDepthLumaMinus8(f.bitDepthLumaMinus8);
            r.setBitDepthChromaMinus8(f.bitDepthChromaMinus8);
            r.setAvgFrameRate(0);
            r.setConstantFrameRate(0);
            r.setNumTemporalLayers(f.maxSubLayersMinus1 + 1);
            r.setTemporalIdNested(f.temporalIdNesting);
            r.setLengthSizeMinusOne(3);
            List<HevcDecoderConfigurationRecord.Array> arrays = new ArrayList<>();
            addArray(arrays, NAL_VPS, vps, arrayCompleteness);
            addArray(arrays, NAL_SPS, sps, arrayCompleteness);
            addArray(arrays, NAL_PPS, pps, arrayCompleteness);
            r.setArrays(arrays);
            return r;
        } catch (Exception e) {
            LOG.warn("Can't read HEVC SPS: %s", e.getMessage());
            return null;
        }
    }

    private static void addArray(List<HevcDecoderConfigurationRecord.Array> arrays, int type, List<byte[]> nals, boolean complete) {
        if (nals.isEmpty()) {
            return;
        }
        HevcDecoderConfigurationRecord.Array a = new HevcDecoderConfigurationRecord.Array();
        a.array_completeness = complete;
        a.nal_unit_type = type;
        a.nalUnits = new ArrayList<>(nals);
        arrays.add(a);
    }

    /**
     * The codec extra data: an HEVC decoder configuration record; null if it can't be made.
     * @param arrayCompleteness as for {@link #toMp4ConfigRecord(boolean)}
     */
    public byte[] toExtraData(boolean arrayCompleteness) {
        HevcDecoderConfigurationRecord r = toMp4ConfigRecord(arrayCompleteness);
        if (r == null) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.allocate(r.getSize());
        r.write(bb);
        return bb.array();
    }

    /** The parameter sets, each after its 4-byte big-endian length, as a qbox meta info sample carries them. */
    public byte[] toQboxMetaInfoNal() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (List<byte[]> list : List.of(vps, sps, pps)) {
            for (byte[] nal : list) {
                out.writeBytes(ByteBuffer.allocate(4).putInt(nal.length).array());
                out.writeBytes(nal);
            }
        }
        return out.toByteArray();
    }

    /** The SPS values that the configuration record repeats (ITU-T H.265 7.3.2.2 and 7.3.3). */
    private static class SpsFacts {
        int maxSubLayersMinus1;
        boolean temporalIdNesting;
        int profileSpace;
        boolean tier;
        int profileIdc;
        long compatibilityFlags;
        boolean progressive;
        boolean interlaced;
        boolean nonPacked;
        boolean frameOnly;
        long constraintFlags;
        int levelIdc;
        int chromaFormatIdc;
        int bitDepthLumaMinus8;
        int bitDepthChromaMinus8;

        SpsFacts(byte[] nal) throws java.io.IOException {
            Rbsp r = new Rbsp(nal, 2);
            r.bits(4); // sps_video_parameter_set_id
            maxSubLayersMinus1 = r.bits(3);
            temporalIdNesting = r.bits(1) == 1;
            profileSpace = r.bits(2);
            tier = r.bits(1) == 1;
            profileIdc = r.bits(5);
            compatibilityFlags = r.bitsLong(32);
            progressive = r.bits(1) == 1;
            interlaced = r.bits(1) == 1;
            nonPacked = r.bits(1) == 1;
            frameOnly = r.bits(1) == 1;
            constraintFlags = r.bitsLong(44);
            levelIdc = r.bits(8);
            boolean[] profilePresent = new boolean[maxSubLayersMinus1];
            boolean[] levelPresent = new boolean[maxSubLayersMinus1];
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                profilePresent[i] = r.bits(1) == 1;
                levelPresent[i] = r.bits(1) == 1;
            }
            if (maxSubLayersMinus1 > 0) {
                for (int i = maxSubLayersMinus1; i < 8; i++) {
                    r.bits(2);
                }
            }
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                if (profilePresent[i]) {
                    r.bitsLong(44);
                    r.bitsLong(44);
                }
                if (levelPresent[i]) {
                    r.bits(8);
                }
            }
            r.ue(); // sps_seq_parameter_set_id
            chromaFormatIdc = r.ue();
            if (chromaFormatIdc == 3) {
                r.bits(1); // separate_colour_plane_flag
            }
            r.ue(); // pic_width_in_luma_samples
            r.ue(); // pic_height_in_luma_samples
            if (r.bits(1) == 1) { // conformance_window_flag
                r.ue();
                r.ue();
                r.ue();
                r.ue();
            }
            bitDepthLumaMinus8 = r.ue();
            bitDepthChromaMinus8 = r.ue();
        }
    }

    /** Bits of a NAL unit's payload, emulation prevention bytes removed. */
    private static class Rbsp {
        private final byte[] data;
        private int pos;

        Rbsp(byte[] nal, int headerBytes) {
            byte[] out = new byte[nal.length];
            int n = 0;
            int zeros = 0;
            for (int i = headerBytes; i < nal.length; i++) {
                if (zeros >= 2 && nal[i] == 3) {
                    zeros = 0;
                    continue;
                }
                out[n++] = nal[i];
                zeros = nal[i] == 0 ? zeros + 1 : 0;
            }
            data = java.util.Arrays.copyOf(out, n);
        }

        int bits(int n) throws java.io.IOException {
            return (int) bitsLong(n);
        }

        long bitsLong(int n) throws java.io.IOException {
            long v = 0;
            for (int i = 0; i < n; i++) {
                if (pos >= data.length * 8) {
                    throw new java.io.IOException("Unexpected end of SPS");
                }
                v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
                pos++;
            }
            return v;
        }

        int ue() throws java.io.IOException {
            int zeros = 0;
            while (bits(1) == 0) {
                if (++zeros > 31) {
                    throw new java.io.IOException("Bad Exp-Golomb code");
                }
            }
            return (int) ((1L << zeros) - 1 + bitsLong(zeros));
        }
    }
}
