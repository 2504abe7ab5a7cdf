/*
 * Runs the Brand and Version tools as separate processes and checks their output. Brand must print
 * a line, prefixed with its class name, for each of two sample keys. Version must print the
 * product name and the text of Version.desc(null).
 */
package com.albenex.pss.manager;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The diagnostics Brand (every brand string) and Version (product name and version). */
class BrandTest {

    @Test
    void printsTheBrandStringsAndTheVersion(@TempDir Path dir) throws Exception {
        String brand = ToolProcess.run(dir, 60, Brand.class.getName());
        // Only these two keys are checked; each must be followed by ": ".
        for (BrandKey key : new BrandKey[]{BrandKey.PSSWEB_TITLE, BrandKey.COMPANION_APP_NAME}) {
            assertTrue(brand.contains("com.albenex.pss.manager.Brand: " + key.name() + ": "), brand);
        }
        String version = ToolProcess.run(dir, 60, Version.class.getName());
        assertTrue(version.contains("com.albenex.pss.manager.Version: " + Brand.getProductName() + " - " + Version.desc(null)), version);
    }
}
