/*
 * Ensures mp4parser runs with its assertions off. The first call clears the package assertion
 * status for the mp4parser packages on this class's loader, then probes by parsing a built-in box.
 * The result is cached in static fields, and every call throws Error if the probe failed.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// setupAndCheckAssertions() will throw if mp4parser assertions are enabled
public class Mp4ParseUtil {

    static AtomicBoolean setup = new AtomicBoolean(false);
    /**
     * The probe result, meaningful only once setup is true.
     */
    static AtomicReference<Boolean> areAssertionsDisabled = new AtomicReference<>(false);

    public static void setupAndCheckAssertions() {
        if (!setup.get()) {
            tryDisableMp4ParserAssertions();

            areAssertionsDisabled.set(areMp4ParserAssertionsDisabled());
            setup.set(true);
        }
        if (!areAssertionsDisabled.get()) {
            throw new Error(": assertions are enabled");
        }
    }

    private static void tryDisableMp4ParserAssertions() {
        // This affects only classes initialized after the call, so an already loaded mp4parser can
        // still run with assertions; the probe catches that case.
        Mp4ParseUtil.class.getClassLoader().setPackageAssertionStatus("com.coremedia.iso", false);
        Mp4ParseUtil.class.getClassLoader().setPackageAssertionStatus("com.googlecode.mp4parser", false);
        Mp4ParseUtil.class.getClassLoader().setPackageAssertionStatus("com.mp4parser", false);
    }

    private static boolean areMp4ParserAssertionsDisabled() {
        // a small esds box; parsing it fails when mp4parser assertions are enabled
        byte[] esdsBytes = new byte[] {
                0, 0, 0, 41, 101, 115, 100, 115, 0, 0, 0, 0, 3, 27, 0, 2, 0, 4, 19, 64, 21, 0, 0, 0, 0, 0, -6, 0,
                0, 0, -7, -1, 5, 4, 43, 17, -120, 0, 6, 1, 2
        };
        try (final IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(esdsBytes), Mp4BoxParser.get())) {
            for (final Box box : isoFile.getBoxes()) {
                box.toString();
            }
            return true;
        } catch (final Throwable e) {
            return false;
        }
    }
}
