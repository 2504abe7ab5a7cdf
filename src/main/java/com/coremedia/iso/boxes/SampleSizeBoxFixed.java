package com.coremedia.iso.boxes;

/**
 * A sample size box (stsz) whose sample count can be set, as a box with one size for all
 * samples needs (the library's box only gets its count by parsing).
 */
public class SampleSizeBoxFixed extends SampleSizeBox {

    /** The number of samples, written when all samples have the one size. */
    public void setSampleCount(int count) {
        this.sampleCount = count;
    }
}
