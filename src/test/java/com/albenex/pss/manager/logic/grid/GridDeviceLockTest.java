package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.device.DeviceStatusControlLock;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockListener;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockManager;
import com.albenex.pss.manager.logic.filestore.FileLockManager;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.grid.dto.BoundaryHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import org.eclipse.jetty.websocket.api.Callback;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Device status control locks of two grid nodes: the core and a (boundary service) worker, joined by the grid's own
 * message handling (the core's GridCoreWebSocket and the worker's GridWorkerWebSocket handing their frames to each
 * other in this process). A device locked from the worker is refused to the core's own agents; an interrupting
 * request asks the worker to release it, and is granted once the worker has.
 */
class GridDeviceLockTest {

    @Test
    void aDeviceIsControlledFromOneNodeAtATime() throws Exception {
        InitSettings settings = new InitSettings(false, false);
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                (proxy, method, args) -> method.getName().equals("getInitSettings") ? settings : null);
        GridLogic core = new GridLogic(logic);
        core.initialise();
        try {
            GridWorkerWebSocket[] toWorker = new GridWorkerWebSocket[1];
            GridCoreWebSocket coreSocket = new GridCoreWebSocket(settings, core) {
                @Override
                protected void sendRaw(byte[] bytes) {
                    toWorker[0].onWebSocketBinary(ByteBuffer.wrap(bytes), Callback.NOOP);
                }
            };
            GridWorkerLogic workerLogic = new GridWorkerLogic(logic, new GridLogic(logic), null);
            toWorker[0] = new GridWorkerWebSocket(logic, null, workerLogic, "ws://127.0.0.1/", (s, m) -> { }, (s, e, m) -> { }) {
                @Override
                protected void sendRaw(byte[] bytes) {
                    coreSocket.onWebSocketBinary(ByteBuffer.wrap(bytes), Callback.NOOP);
                }
            };
            // as the worker's accept does, then the worker says hello
            workerLogic.bindHelpers(toWorker[0]);
            BoundaryHelloMsg hello = new BoundaryHelloMsg();
            hello.hostname = "worker1";
            toWorker[0].sendJson(GridMessageType.BOUNDARY_HELLO, hello);

            DeviceStatusControlLockManager onWorker = workerLogic.getWorkerDeviceLocker();
            DeviceStatusControlLockManager onCore = core.getDeviceStatusControlLockManager();
            Events worker = new Events();
            DeviceStatusControlLock workerLock = onWorker.requestLock("dev1", "dock-w", "worker's dock", false);
            workerLock.setListener(worker);
            assertEquals("acquired", worker.next());

            Events refused = new Events();
            onCore.requestLock("dev1", "dock-c", "core's dock", false).setListener(refused);
            assertEquals("failed", refused.next());

            Events interrupting = new Events();
            onCore.requestLock("dev1", "dock-c", "core's dock", true).setListener(interrupting);
            assertEquals("release requested", worker.next());
            workerLock.release();
            assertEquals("released", worker.next());
            assertEquals("acquired", interrupting.next());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void eachReceivedFrameIsCompleted() throws Exception {
        GridVerifyWebSocket socket = new GridVerifyWebSocket();
        Callback.Completable callback = new Callback.Completable();
        socket.onWebSocketBinary(ByteBuffer.wrap(GridWebSocket.encodeJson(GridMessageType.VERIFY_WORKER_CONFIG_RESP,
                new VerifyWorkerResponseMsg())), callback);
        assertTrue(callback.isDone(), "frame callback completed, so more frames are demanded");
    }

    @Test
    void aVerifyResponseStandsWhenTheCoreThenCloses() throws Exception {
        GridVerifyWebSocket socket = new GridVerifyWebSocket();
        VerifyWorkerResponseMsg resp = new VerifyWorkerResponseMsg();
        resp.gridWorkersAllowed = true;
        socket.onWebSocketBinary(ByteBuffer.wrap(GridWebSocket.encodeJson(GridMessageType.VERIFY_WORKER_CONFIG_RESP, resp)),
                Callback.NOOP);
        socket.onWebSocketClose(1000, "done");
        VerifyWorkerResponseMsg got = socket.waitForVerificationResponse();
        assertNotNull(got);
        assertTrue(got.gridWorkersAllowed);
    }

    @Test
    void aClosedWorkerConnectionNoLongerListensForStatus() throws Exception {
        InitSettings settings = new InitSettings(false, false);
        List<Object> listeners = new CopyOnWriteArrayList<>();
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getInitSettings" -> settings;
                    case "addServerListener" -> listeners.add(args[0]);
                    case "removeServerListener" -> listeners.remove(args[0]);
                    default -> null;
                });
        GridWorkerWebSocket socket = new GridWorkerWebSocket(logic, null, new GridWorkerLogic(logic, new GridLogic(logic), null),
                "ws://127.0.0.1/", (s, m) -> { }, (s, e, m) -> { }) {
            @Override
            protected void sendRaw(byte[] bytes) {
            }
        };
        socket.onWebSocketOpen(null);
        assertEquals(1, listeners.size());
        socket.onWebSocketClose(1000, "gone");
        socket.keepAliveThread.join(10_000);
        assertEquals(List.of(), listeners);
    }

    @Test
    void aLockRequestEndsWhenTheCoreConnectionCloses() throws Exception {
        Logic logic = (Logic) Proxy.newProxyInstance(Logic.class.getClassLoader(), new Class<?>[]{Logic.class},
                (proxy, method, args) -> null);
        GridWorkerWebSocket socket = new GridWorkerWebSocket(logic, null, null, "ws://127.0.0.1/", (s, m) -> { }, (s, e, m) -> { }) {
            @Override
            protected void sendRaw(byte[] bytes) {
            }
        };
        WorkerFileLocker locker = new WorkerFileLocker(socket);
        CompletableFuture<Object> locking = CompletableFuture.supplyAsync(() -> {
            try {
                return locker.lockFile(1, "a/b", FileLockManager.LockType.READ);
            } catch (FileStoreLockException e) {
                return e;
            }
        });
        socket.onWebSocketClose(1006, "core gone");
        assertInstanceOf(FileStoreLockException.class, locking.get(10, TimeUnit.SECONDS));
    }

    /** The states a lock's holder is told of, in order. */
    private static final class Events implements DeviceStatusControlLockListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void execute(Runnable r) {
            ForkJoinPool.commonPool().execute(r);
        }

        @Override
        public void lockAcquired(DeviceStatusControlLock lock) {
            events.add("acquired");
        }

        @Override
        public void lockReleaseRequested(DeviceStatusControlLock lock) {
            events.add("release requested");
        }

        @Override
        public void lockFailed(DeviceStatusControlLock lock) {
            events.add("failed");
        }

        @Override
        public void lockReleased(DeviceStatusControlLock lock) {
            events.add("released");
        }
    }
}
