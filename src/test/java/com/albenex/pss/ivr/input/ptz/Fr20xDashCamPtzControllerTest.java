package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.stubs.PtzCameraStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dash camera's PTZ harness against a stand-in camera (an outside device): zoom in, zoom out (the switch of
 * direction sent as a new start code) and the automatic stop after a zoom in.
 */
class Fr20xDashCamPtzControllerTest {

    @Test
    void zoomsTheCamera(@TempDir Path dir) throws Exception {
        try (PtzCameraStandIn camera = new PtzCameraStandIn("root", "root")) {
            String output = ToolProcess.run(dir, 60, Fr20xDashCamPtzController.class.getName(), camera.uri());
            String command = "/goform/app/FwPtzCtr?FwModId=0&PortId=0&PtzCode=0x%s&PtzParm=10&FwCgiVer=0x0001";
            List<String> seen = camera.requests();
            assertTrue(seen.equals(List.of(command.formatted("10B"), command.formatted("10C"), command.formatted("10B"),
                    command.formatted("20B"))) && !output.contains(ToolProcess.NOT_ENDED), seen + "\n" + output);
        }
    }
}
