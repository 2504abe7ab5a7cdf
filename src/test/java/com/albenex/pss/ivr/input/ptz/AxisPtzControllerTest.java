/*
 * The first test runs AxisPtzController as its own process through ToolProcess and checks every
 * request path the camera recorded; the others build the controller in-process on a one-thread
 * NioEventLoopGroup. Each uses a PtzCameraStandIn with user and password "root", optionally seeded
 * with preset names, and checks its recorded requests and its preset list. The in-process tests
 * wait on a CountDownLatch counted down by the controller's completion callback, or poll the
 * request list.
 */
package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.stubs.PtzCameraStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import io.netty.channel.nio.NioEventLoopGroup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Axis PTZ harness against a stand-in camera (the camera being an outside device): it pans, tilts and zooms with
 * continuous moves, reads the camera's two presets, goes to them, adds "my preset", goes to it and removes it again.
 */
class AxisPtzControllerTest {

    @Test
    void drivesTheCamera(@TempDir Path dir) throws Exception {
        // The camera starts with the two presets Home and Door.
        try (PtzCameraStandIn camera = new PtzCameraStandIn("root", "root", "Home", "Door")) {
            String output = ToolProcess.run(dir, 90, AxisPtzController.class.getName(), camera.uri());
            List<String> seen = camera.requests();
            String ptz = "/axis-cgi/com/ptz.cgi?";
            // containsAll ignores the order of requests and any extra ones, so only the presence
            // of each listed path is checked.
            assertTrue(seen.containsAll(List.of(ptz + "continuouspantiltmove=100,0", ptz + "continuouspantiltmove=-100,0",
                    ptz + "continuouspantiltmove=0,100", ptz + "continuouspantiltmove=0,-100", ptz + "continuouszoommove=100",
                    ptz + "continuouszoommove=-100", ptz + "query=presetposcam", ptz + "gotoserverpresetname=Home&speed=100",
                    ptz + "gotoserverpresetname=Door&speed=100", "/axis-cgi/com/ptzconfig.cgi?setserverpresetname=my preset",
                    ptz + "gotoserverpresetname=my preset&speed=100", "/axis-cgi/com/ptzconfig.cgi?removeserverpresetname=my preset"))
                    && output.contains("Preset deleted") && !output.contains(ToolProcess.NOT_ENDED), seen + "\n" + output);
            // Only the two original presets remain, so "my preset" was removed again after being
            // added.
            assertEquals(List.of("Home", "Door"), camera.presets());
        }
    }

    @Test
    void savesAPresetNameWithReservedCharacters() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try (PtzCameraStandIn camera = new PtzCameraStandIn("root", "root")) {
            AxisPtzController controller = new AxisPtzController(group, new URI(camera.uri()), new IvrPlatformConfigDto.Ptz());
            controller.setAuth(new LocalVideoInputAuth("root", "root"));
            CountDownLatch done = new CountDownLatch(1);
            // An unescaped "&" would split the query into two parameters; the camera must end up
            // with the exact name, spaces and ampersand included.
            controller.createPresetFromCurrentPosition("Home & Away", done::countDown);
            // The callback runs whether or not the request succeeds, as the HTTPS test below
            // shows, so this wait alone does not prove success; the preset list does.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals(List.of("Home & Away"), camera.presets(), camera.requests().toString());
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void anHttpsAddressIsNotSentInPlainHttp() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try (PtzCameraStandIn camera = new PtzCameraStandIn("root", "root")) {
            // the stand-in speaks plain HTTP only: a request sent over TLS never reaches it
            AxisPtzController controller = new AxisPtzController(group, new URI(camera.uri().replace("http:", "https:")),
                    new IvrPlatformConfigDto.Ptz());
            controller.setAuth(new LocalVideoInputAuth("root", "root"));
            CountDownLatch done = new CountDownLatch(1);
            controller.createPresetFromCurrentPosition("Home", done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // No request reached the camera, yet the latch opened, so the callback also runs when
            // the request fails.
            assertEquals(List.of(), camera.requests());
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void aRepeatedMoveStillStopsByItself() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try (PtzCameraStandIn camera = new PtzCameraStandIn("root", "root")) {
            AxisPtzController controller = new AxisPtzController(group, new URI(camera.uri()), new IvrPlatformConfigDto.Ptz());
            controller.setAuth(new LocalVideoInputAuth("root", "root"));
            // The stop is a continuous pan-tilt move with both speeds zero.
            String stop = "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,0";
            controller.move(PtzFeature.PAN, 1);
            controller.applyMoves(2000);
            // the pan is sent and answered well before its stop is due, then asked for once more
            Thread.sleep(500);
            // The same pan is asked for again while the first is still pending its stop; the stop
            // must still be sent without any explicit stop call.
            controller.move(PtzFeature.PAN, 1);
            controller.applyMoves(2000);
            // Polls up to 60 times at 100 ms, about 6 s, and stops as soon as the stop request
            // shows up.
            for (int i = 0; i < 60 && !camera.requests().contains(stop); i++) {
                Thread.sleep(100);
            }
            assertTrue(camera.requests().contains(stop), camera.requests().toString());
        } finally {
            group.shutdownGracefully();
        }
    }
}
