package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.stubs.PtzCameraStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Axis PTZ harness against a stand-in camera (the camera being an outside device): it pans, tilts and zooms with
 * continuous moves, reads the camera's two presets, goes to them, adds "my preset", goes to it and removes it again.
 */
class AxisPtzControllerTest {

    @Test
    void drivesTheCamera(@TempDir Path dir) throws Exception {
        try (PtzCameraStandIn camera = new PtzCameraStandIn("root", "root", "Home", "Door")) {
            String output = ToolProcess.run(dir, 90, AxisPtzController.class.getName(), camera.uri());
            List<String> seen = camera.requests();
            String ptz = "/axis-cgi/com/ptz.cgi?";
            assertTrue(seen.containsAll(List.of(ptz + "continuouspantiltmove=100,0", ptz + "continuouspantiltmove=-100,0",
                    ptz + "continuouspantiltmove=0,100", ptz + "continuouspantiltmove=0,-100", ptz + "continuouszoommove=100",
                    ptz + "continuouszoommove=-100", ptz + "query=presetposcam", ptz + "gotoserverpresetname=Home&speed=100",
                    ptz + "gotoserverpresetname=Door&speed=100", "/axis-cgi/com/ptzconfig.cgi?setserverpresetname=my preset",
                    ptz + "gotoserverpresetname=my preset&speed=100", "/axis-cgi/com/ptzconfig.cgi?removeserverpresetname=my preset"))
                    && output.contains("Preset deleted") && !output.contains(ToolProcess.NOT_ENDED), seen + "\n" + output);
            assertEquals(List.of("Home", "Door"), camera.presets());
        }
    }
}
