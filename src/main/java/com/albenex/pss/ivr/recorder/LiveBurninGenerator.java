/*
 * Tells registered listeners when the burn-in text may have changed, so they can fetch it through
 * getBurninText. The first listener triggers setup, which subscribes to a SensorStateMonitor. When
 * the format's text changes over time, setup also starts a self-rescheduling tick aligned to the
 * next second or minute boundary. dispose clears the listeners and runs the shutdown hook, which
 * unsubscribes and stops the tick.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class LiveBurninGenerator {
    private final ScheduledExecutorService executor;
    private final BurninFormat format;
    private final BurninGenerator generator;
    private ArrayList<Runnable> listeners = new ArrayList<>();
    private BurninSensorState sensorState;
    private Runnable onShutdown;

    public LiveBurninGenerator(ScheduledExecutorService executor, BurninFormat format, String deviceSerial) {
        this.executor = executor;
        this.format = format;
        this.generator = new BurninGenerator(format, deviceSerial);
    }

    public String getBurninText() {
        return generator.generateBurninText(DateUtil.getInstant(), sensorState);
    }

    public synchronized void addListener(Runnable listener) {
        assert listener != null;
        // Copy-on-write: callListeners iterates whichever list it read, and that list is never
        // modified afterwards.
        ArrayList<Runnable> newListeners = new ArrayList<>(listeners);
        // Setup runs only when going from zero listeners to one, including again after dispose.
        if (newListeners.isEmpty()) {
            setup();
        }
        newListeners.add(listener);
        listeners = newListeners;
    }

    public synchronized void dispose() {
        listeners = new ArrayList<>();
        if (onShutdown != null) {
            onShutdown.run();
            onShutdown = null;
        }
    }

    private void setup() {
        TimeUnit tu = format.getTimeDisplayChangeInterval();

        SensorStateMonitor monitor = new SensorStateMonitor(format.getSensors());

        MutableBoolean running = new MutableBoolean(true);
        if (tu != null) {
            // A one-element array lets the lambda refer to itself so it can reschedule.
            Runnable[] expire = new Runnable[1];
            expire[0] = () -> {
                // After shutdown the flag is false, so a tick already queued runs once more and
                // then stops rescheduling.
                if (running.booleanValue()) {
                    long now = System.currentTimeMillis();
                    callListeners();
                    executor.schedule(expire[0], msToTimeUnitChange(now, tu), TimeUnit.MILLISECONDS);
                }
            };

            long now = System.currentTimeMillis();
            executor.schedule(expire[0], msToTimeUnitChange(now, tu), TimeUnit.MILLISECONDS);
        }

        SensorStateMonitor.SensorStateMonitorListener sensorStateListener = (sensorState) -> {
            this.sensorState = sensorState;
            if (running.booleanValue()) {
                callListeners();
            }
        };

        onShutdown = () -> {
            monitor.removeListener(sensorStateListener);
            running.setValue(false);
        };

        monitor.addListener(sensorStateListener);
    }

    private void callListeners() {
        listeners.forEach(Runnable::run);
    }

    private long msToTimeUnitChange(long now, TimeUnit tu) {
        if (tu == TimeUnit.SECONDS) {
            // E.g. now ending in 12,345 ms gives 1000 - 345 = 655 ms to the next whole second; any
            // unit other than SECONDS is treated as minutes.
            return 1000 - (now % 1000);
        } else {
            return 60000 - (now % 60000);
        }
    }
}
