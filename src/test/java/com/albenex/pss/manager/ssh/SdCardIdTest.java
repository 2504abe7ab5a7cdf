package com.albenex.pss.manager.ssh;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** SdCardId decodes its sample SD-card registers: maker, name, serial, manufacturing date (CID) and size (CSD). */
class SdCardIdTest {

    @Test
    void decodesTheSampleCards(@TempDir Path dir) throws Exception {
        String output = ToolProcess.run(dir, 60, SdCardId.class.getName());
        // CID 035344535530384780707b060600969b: SanDisk (03) "SD" "SU08G" rev 8.0, serial 707b0606, made 06/2009
        assertTrue(output.contains("manfid=03 oemid=SD name=SU08G rev=8.0 serial=707b0606 date=06/2009"), output);
        // 8014c2797600c1bf: made 01/2012; CSD 400e...: 7948MB
        assertTrue(output.contains("serial=14c27976 date=01/2012") && output.contains("capacity=7948206080"), output);
    }
}
