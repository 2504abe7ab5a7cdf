/*
 * Publishes snapshots of sensor and gauge values to listeners, and subscribes to the sensors only
 * while at least one listener exists. The first addListener calls setup, which reads the current
 * values and subscribes to each sensor; removing the last listener runs the stored unsubscribe
 * actions. Each change clones the state, applies the update and publishes the clone, so a snapshot
 * a listener has received is never modified afterwards. Listener lists are replaced rather than
 * changed, which lets notification iterate without the monitor lock.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.gpio.LocalSensorValueListener;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.function.Predicate;

public class SensorStateMonitor {
    private BurninFormatSensorCollection sensorList;
    /**
     * volatile so readers outside the monitor see the latest published snapshot.
     */
    private volatile BurninSensorState sensorState;

    private final Object notifyLock = new Object();

    /**
     * Unsubscribe actions; null means the monitor is not subscribed to any sensor.
     */
    private ArrayList<Runnable> onShutdown;
    
    private ArrayList<SensorStateMonitorListener> listeners = new ArrayList<>();

    public SensorStateMonitor(BurninFormatSensorCollection sensors) {
        this.sensorList = sensors;
        this.sensorState = new BurninSensorState(sensors);
    }

    public void addListener(SensorStateMonitorListener listener) {
        synchronized (this) {
            assert listener != null;
            ArrayList<SensorStateMonitorListener> newListeners = new ArrayList<>(listeners);
            
            // Subscribes only when the first listener arrives; later listeners share the same
            // subscriptions.
            if (newListeners.isEmpty())
                setup();

            newListeners.add(listener);
            listeners = newListeners;
        }

        // The new listener gets the current state at once, under notifyLock so this delivery does
        // not interleave with a change notification.
        synchronized (notifyLock) {
            listener.newSensorState(sensorState);
        }
    }

    public synchronized void removeListener(SensorStateMonitorListener listener) {
        assert listener != null;

        ArrayList<SensorStateMonitorListener> newListeners = new ArrayList<>(listeners);

        if (newListeners.remove(listener)) {
            listeners = newListeners;
            
            // With the last listener gone the sensors are unsubscribed, and onShutdown is cleared
            // so a later addListener subscribes again.
            if (newListeners.isEmpty() && onShutdown != null) {
                onShutdown.forEach(Runnable::run);
                onShutdown = null;
            }
        }
    }

    private void setup() {
        // this assumes caller is already syncronized on "this"
        
        if (onShutdown != null)
            return;

        this.onShutdown = new ArrayList<>();

        // Works on a copy because the old snapshot may already have been handed to listeners.
        this.sensorState = sensorState.clone();

        this.sensorState.timestamp = DateUtil.currentTimeMillis();
        
        LocalSensor[] sensors = sensorList.getSensors();

        for (int i = 0; i < sensors.length; i++) {
            LocalSensor sensor = sensors[i];
            // Each listener captures its slot index, tying sensor i to sensorValues[i] and gauge i
            // to gaugeValues[i].
            int index = i;

            LocalSensorValueListener l = new LocalSensorValueListener() {
                public void gpioValueChanged(GpioValue level) {
                    stateUpdated(sstate -> {
                        if (sstate.sensorValues[index] != level) {
                            sstate.sensorValues[index] = level;
                            return true;
                        }

                        return false;
                    });
                }

                public void numericValueChanged(Double value) {
                }
            };

            sensorState.sensorValues[i] = sensor.getGpioValue();
            sensor.addValueListener(l);
            onShutdown.add(() -> sensor.removeValueListener(l));
        }

        LocalSensor[] gauges = sensorList.getGauges();

        for (int i = 0; i < gauges.length; i++) {
            LocalSensor gauge = gauges[i];
            int index = i;

            LocalSensorValueListener l = new LocalSensorValueListener() {
                public void gpioValueChanged(GpioValue value) {
                }
                
                public void numericValueChanged(Double value) {
                    stateUpdated(sstate -> {
                        if (!ObjectUtil.areEqual(sstate.gaugeValues[index], value)) {
                            sstate.gaugeValues[index] = value;
                            return true;
                        }

                        return false;
                    });
                }
            };

            sensorState.gaugeValues[i] = gauge.getNumericValue();
            gauge.addValueListener(l);
            onShutdown.add(() -> gauge.removeValueListener(l));
        }
    }

    private void stateUpdated(Predicate<BurninSensorState> stateUpdater) {
        BurninSensorState newState;

        synchronized (this) {
            newState = sensorState.clone();
            
            // An updater that reports no change leaves the state and timestamp untouched and
            // notifies nobody.
            if (!stateUpdater.test(newState))
                return;
            
            newState.timestamp = DateUtil.currentTimeMillis();
            sensorState = newState;
        }

        // Listeners are notified outside the monitor lock, one delivery at a time, with the latest
        // state and whichever list is current at that moment.
        synchronized (notifyLock) {
            BurninSensorState current = sensorState;
            for (SensorStateMonitorListener l : listeners)
                l.newSensorState(current);
        }
    }

    public interface SensorStateMonitorListener {
        void newSensorState(BurninSensorState state);
    }
}
