/*
 * Watches the camera power signal and the system suspend state, puts each local video input's
 * streams into a matching power mode, and raises an offline warning when a channel's streams stay
 * down while powered. The controller listens to one GPIO expression and to system power events,
 * and passes each change to one CameraMonitor per input. Each monitor learns whether its streams
 * are running through receivers that only need start and stop callbacks. It times how long they
 * stay down. Each registration adds an undo action to a shared cleanup list, which shutdown runs
 * in order.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.ivr.IvrPlatformManager;
import com.albenex.pss.ivr.gpio.DerivedGpioInput;
import com.albenex.pss.ivr.gpio.GpioExpressionListener;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.GpioLevel;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.InvalidGpioExpressionException;
import com.albenex.pss.ivr.input.LocalVideoInput;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IvrCameraPowerController implements GpioExpressionListener
{
    private static final Log LOG = Log.makeLog();
    /**
     * One constraints object is shared by every receiver registered here, with wantFrames and
     * bluescreen both switched off.
     */
    private static final AvStreamConstraints START_STOP_CONSTRAINTS = new AvStreamConstraints();
    static
    {
        START_STOP_CONSTRAINTS.wantFrames = false;
        START_STOP_CONSTRAINTS.bluescreen = false;
    }
    private static final int DEFAULT_POWER_UP_TIME_MS = 10000;

    private Logic logic;
    private ScheduledExecutorService executor;
    private DerivedGpioInput camerasPoweredGpio;
    private List<CameraMonitor> monitors = new ArrayList<>();
    /**
     * Undo actions run in the order they were added: the GPIO listener first, then each monitor's
     * stream receivers and its timer and warning reset, then the power listener.
     */
    private List<Runnable> cleanup = new ArrayList<>();
    private boolean aggressiveConnect;

    public IvrCameraPowerController(IvrBehaviourConfigDto.CameraPowerPolicy cameraPowerPolicy, Logic logic,
            ScheduledExecutorService executor, IvrPlatformManager platformManager, GpioExpressionManager gpioManager,
            DerivedGpioInput camerasPoweredGpio) throws InvalidGpioExpressionException, IOException
    {
        this.logic = logic;
        this.executor = executor;
        this.camerasPoweredGpio = camerasPoweredGpio;
        aggressiveConnect = cameraPowerPolicy.aggressiveConnectPolicy;

        GpioExpressionManager.Expression onExpression = gpioManager.getLevel(cameraPowerPolicy.camerasOn, true);
        // The listener is registered with this single expression, so expressionsChanged reads its
        // value at index 0.
        gpioManager.addListener(this, onExpression);
        cleanup.add(()->gpioManager.removeListener(this));

        // A configured time of 0 means unset: 0 becomes 10000 ms, while 5000 stays 5000 ms.
        int powerUpTimeMs = cameraPowerPolicy.powerUpTimeMs == 0 ? DEFAULT_POWER_UP_TIME_MS : cameraPowerPolicy.powerUpTimeMs;

        for (LocalVideoInput input : platformManager.getInputs())
        {
            monitors.add(new CameraMonitor(input, powerUpTimeMs));
        }

        PowerListener powerListener = new PowerListener();
        logic.addServerListener(powerListener);
        cleanup.add(()->logic.removeServerListener(powerListener));
    }

    /**
     * Forwards system suspend and resume to every monitor; a monitor whose flag is already at that
     * value ignores the call.
     */
    private class PowerListener implements PssServerListener.SystemPowerStateListener
    {
        @Override
        public void systemSuspended()
        {
            for (CameraMonitor m : monitors)
            {
                m.setSuspended(true);
            }
        }

        @Override
        public void systemResumed()
        {
            for (CameraMonitor m : monitors)
            {
                m.setSuspended(false);
            }
        }
    }

    public void shutdown()
    {
        // Runs the undo actions and then empties the list, so a second shutdown call does nothing.
        cleanup.forEach(Runnable::run);
        cleanup.clear();
    }


    @Override
    public void expressionsChanged(GpioValue[] values)
    {
        // True is the fallback passed to orElse, so a value that takes the fallback counts as
        // power on and keeps the streams connected.
        boolean powerOn = values[0].orElse(true);

        LOG.info("Cameras POE = %s", powerOn);
        camerasPoweredGpio.setGpioLevel(GpioLevel.fromBool(powerOn));
        for (CameraMonitor m : monitors)
        {
            m.setPowerOn(powerOn);
        }
    }

    /**
     * Tracks one video input. The stream callbacks, the timer task, setPowerOn, setSuspended and
     * the cleanup action each take lock before they touch the fields.
     */
    class CameraMonitor
    {
        private final Object lock = new Object();
        private final String channelName;
        private final int expectedPowerOnTimeMs;
        /**
         * Maps each watched stream to true once it has started, and false while it is stopped or
         * not yet started. The keys are also the streams whose power mode updateStates sets.
         */
        private final HashMap<ManagedAvStream, Boolean> streamAlive = new HashMap<>();
        private boolean streamsGood;
        private boolean powerOn = true;
        private boolean suspended;
        /**
         * Holds the pending offline timer, or null. The task resets it to null as it shows the
         * warning, so a later recovery clears the warning instead of cancelling a timer.
         */
        private ScheduledFuture<?> timer;
        /**
         * Generation counter, bumped by each newly started timer, by each updateStates pass that
         * wants no timer, and by cleanup. A scheduled task only acts while the counter still
         * equals the value it captured.
         */
        private int timerId;
        private Warning warning;

        public CameraMonitor(LocalVideoInput input, int expectedPowerOnTimeMs)
        {
            channelName = input.getName();
            this.expectedPowerOnTimeMs = expectedPowerOnTimeMs;
            // Runs before any stream is added, so this first call finds no streams and counts
            // them as good; the stream loop has nothing to touch yet.
            streamStateChanged();
            if (input.getLiveViewStream() != null)
            {
                addListener(input.getLiveViewStream());
            }
            // Compares references, so a stream that serves as both live view and primary is
            // watched once rather than registered twice.
            if (input.getPrimaryStream() != null && input.getPrimaryStream() != input.getLiveViewStream())
            {
                addListener(input.getPrimaryStream());
            }
            // At shutdown, bumping timerId stops any pending timer task from posting a warning,
            // and any warning already shown is withdrawn.
            cleanup.add( ()->
            {
                synchronized (lock)
                {
                    timerId++;
                    clearWarning();
                }
            });
        }

        public void setPowerOn(boolean powerOn)
        {
            synchronized (lock)
            {
                // Only a real change reaches updateStates, so a repeated GPIO or power event with
                // the same value does not restart the timer.
                if (this.powerOn != powerOn)
                {
                    this.powerOn = powerOn;
                    updateStates();
                }
            }
        }

        public void setSuspended(boolean suspended)
        {
            synchronized (lock)
            {
                if (this.suspended != suspended)
                {
                    this.suspended = suspended;
                    updateStates();
                }
            }
        }

        private void streamStateChanged()
        {
            // allMatch is true for an empty map, so an input with no streams counts as good and
            // never starts a timer.
            boolean streamsGood = streamAlive.values().stream().allMatch(v -> Boolean.TRUE.equals(v));
            if (this.streamsGood != streamsGood)
            {
                this.streamsGood = streamsGood;
                updateStates();
            }
        }

        private void updateStates()
        {
            boolean connectToCameras = powerOn && !suspended;

            if (connectToCameras && !streamsGood)
            {
                // A timer that is already running is left alone, so the delay counts from when the
                // streams first went bad, not from the latest event.
                if (timer == null)
                {
                    LOG.info("%s stream offline - starting offline timer", channelName);
                    timerId++;
                    int thisTimerId = timerId;
                    timer = executor.schedule(()-> {
                        synchronized (lock)
                        {
                            // A task that runs after its state has changed sees a newer id and
                            // does nothing. For example, a timer starts at id 3 after a stream
                            // stops; the stream restarts and bumps the id to 4; the late task
                            // finds 3 != 4.
                            if (thisTimerId == timerId)
                            {
                                timer = null;
                                LOG.info("%s stream offline for %sms - showing warning", channelName, expectedPowerOnTimeMs);
                                showWarning();
                            }
                        }
                    }, expectedPowerOnTimeMs, TimeUnit.MILLISECONDS);
                }
            }
            else
            {
                timerId++;
                // A pending timer is cancelled without interrupting a task that is already
                // running, which the timerId check covers. A shown warning is cleared only when no
                // timer is pending.
                if (timer != null)
                {
                    LOG.info("%s stream - stopping offline timer (pow=%s sus=%s good=%s)",
                            channelName, powerOn, suspended, streamsGood);
                    timer.cancel(false);
                    timer = null;
                }
                else if (warning != null)
                {
                    LOG.info("%s stream - clearing warning (pow=%s sus=%s good=%s)",
                            channelName, powerOn, suspended, streamsGood);
                    clearWarning();
                }
            }

            // The power mode is ON when aggressiveConnect is set and MAYBE_ON otherwise, and OFF
            // when the cameras are powered down or the system is suspended. It is pushed to every
            // watched stream on every pass, whether it changed or not.
            ManagedAvStream.PowerMode powerMode;
            if (connectToCameras)
            {
                if (aggressiveConnect)
                {
                    powerMode = ManagedAvStream.PowerMode.ON;
                }
                else
                {
                    powerMode = ManagedAvStream.PowerMode.MAYBE_ON;
                }
            }
            else
            {
                powerMode = ManagedAvStream.PowerMode.OFF;
            }

            for (ManagedAvStream stream : streamAlive.keySet())
            {
                stream.setPowerMode(powerMode);
            }
        }

        private void showWarning()
        {
            if (warning == null)
            {
                warning = new IvrCameraOfflineWarning(channelName);
                logic.addWarning(warning);
            }
        }

        private void clearWarning()
        {
            if (warning != null)
            {
                logic.clearWarning(warning);
                warning = null;
            }
        }


        private void addListener(ManagedAvStream stream)
        {
            // A new stream starts as not alive, and streamsGood is forced to false before
            // updateStates. So if the cameras should be on, the offline timer starts at
            // registration, and the new stream gets its power mode at once.
            streamAlive.put(stream, false);
            streamsGood = false;
            updateStates();
            AvStreamReceiverWrapper receiverWrapper = new AvStreamReceiverWrapper(new AvStreamReceiver()
            {
                @Override
                public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta,
                        AvStreamMetadata streamMeta)
                {
                    synchronized (lock)
                    {
                        // Each start or stop callback updates the map and recomputes streamsGood
                        // under lock; updateStates runs only if the overall result flips.
                        streamAlive.put(stream, true);
                        streamStateChanged();
                    }
                }

                @Override
                public void streamStopped(String error)
                {
                    synchronized (lock)
                    {
                        streamAlive.put(stream, false);
                        streamStateChanged();
                    }
                }

                @Override
                public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame)
                {
                    // Frame contents are not used: each frame's metadata is released and the frame
                    // is ignored.
                    frameMeta.release();
                }

                @Override
                public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame)
                {
                    frameMeta.release();
                }
            }, START_STOP_CONSTRAINTS);

            stream.addStreamReceiver(receiverWrapper);
            // The matching removal joins the shared cleanup list, so shutdown detaches every
            // receiver added here.
            cleanup.add(()->stream.removeStreamReceiver(receiverWrapper));
        }
    }
}
