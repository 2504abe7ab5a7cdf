package com.albenex.pss.util.aac;

/**
 * The audio that an AAC decoder puts out: its sample rate (doubled by SBR in HE-AAC) and its
 * number of channels.
 */
public class Mpeg4AudioConfig {
    public int actual_sample_rate;
    public int channel_count;
}
