/*
 * Decodes a HEIF image by running the tool with quality 92 on the input file and writing to dest.
 * When sandboxing is enabled, the process is boxed with the input filename and the destination's
 * parent directory.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Sandbox;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HeifDecConverter implements MediaConverter {

    @Override
    public int convert(MediaFileConversionInfo info, String toolPath, String filename, File dest, int hangTimeout,
                       Map<String, String> env, Map<String, String> headers) throws InterruptedException, IOException {
        Sandbox sandbox = null;
        if (Sandbox.isSandboxingEnabled()) {
            sandbox = Sandbox.boxHeifDec(Collections.singletonList(filename), Collections.singletonList(dest.getParent()));
        }
        // -q 92 comes first, followed by the input path and then the output path.
        List<String> args = CollectionUtil.list("-q", "92", filename, dest.toString());
        return ConversionProcessRunner.run(toolPath, args, "heif-dec", sandbox, hangTimeout, env);
    }
}
