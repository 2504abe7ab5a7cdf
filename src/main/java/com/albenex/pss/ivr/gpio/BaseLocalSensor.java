/*
 * Base for sensors that report either a GPIO level or a numeric gauge value to listeners on an
 * executor. Setters change the current value under the mutex and call scheduleFireEvent. That
 * starts at most one fireValueListener run at a time; otherwise it sets fireAgain. The run
 * compares current values with the last reported ones. It notifies every listener on a change, or
 * only newly added ones otherwise, and loops while fireAgain is set. Listener calls happen outside
 * the mutex.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

public abstract class BaseLocalSensor implements LocalSensor {

	private static final Log LOG = Log.makeLog();
	protected final Object mutex = new Object();

	private final String name;
	private final String displayName;
	private final ScheduledExecutorService executor;

	/**
	 * listeners have already been told the reported value; newListeners still await their first
	 * report.
	 */
	protected final ArrayList<LocalSensorValueListener> listeners = new ArrayList<>();
	protected final ArrayList<LocalSensorValueListener> newListeners = new ArrayList<>();

	/**
	 * firing is true while a fireValueListener run is queued or active, and fireAgain asks that
	 * run to loop once more. Both are touched only under mutex.
	 */
	protected boolean firing;
	protected boolean fireAgain;

	GpioLevel currentGpioLevel = GpioLevel.UNKNOWN;
	Double currentNumeric;

	GpioLevel reportedGpioLevel = GpioLevel.UNKNOWN;
	Double reportedNumeric;

	/**
	 * First level seen since the last report. A short pulse such as LOW to HIGH to LOW before the
	 * run starts still reports HIGH, then LOW.
	 */
	private GpioLevel forceFireGpioLevel;

	protected Boolean activeWhenHigh;

	protected BaseLocalSensor(ScheduledExecutorService executor, String name, String displayName,
			Boolean activeWhenHigh) {
		this.executor = executor;
		this.name = name;
		this.displayName = displayName;
		this.activeWhenHigh = activeWhenHigh;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Caller must hold mutex.
	 */
	protected void scheduleFireEvent() {
		if (!firing) {
			firing = true;
			executor.execute(this::fireValueListener);
		} else {
			fireAgain = true;
		}
	}

	@Override
	public void addValueListener(LocalSensorValueListener listener) {
		synchronized (mutex) {
			newListeners.add(listener);
			// Scheduling here lets the new listener receive the current value even if nothing has
			// changed.
			scheduleFireEvent();
		}
	}

	@Override
	public void removeValueListener(LocalSensorValueListener listener) {
		synchronized (mutex) {
			newListeners.remove(listener);
			listeners.remove(listener);
		}
	}

	@Override
	public void shutdown() {
	}

	@Override
	public GpioValue getGpioValue() {
		assert getType() == IvrPlatformConfigDto.SensorType.GPIO;
		return GpioValue.getState(currentGpioLevel, activeWhenHigh);
	}

	public void setGpioLevel(GpioLevel value) {
		assert getType() == IvrPlatformConfigDto.SensorType.GPIO;
		synchronized (mutex) {
			if (value != currentGpioLevel) {
				// Keeps the first change since the last report; a pending UNKNOWN is replaced.
				// Example: reported LOW; set HIGH makes force HIGH; set LOW before the run leaves
				// force HIGH and current LOW. The run reports HIGH, loops, then reports LOW.
				if (forceFireGpioLevel == null || forceFireGpioLevel == GpioLevel.UNKNOWN) {
					forceFireGpioLevel = value;
				}
				currentGpioLevel = value;
				scheduleFireEvent();
			}
		}
	}

	@Override
	public Double getNumericValue() {
		assert getType() == IvrPlatformConfigDto.SensorType.GAUGE;
		return currentNumeric;
	}

	public void setNumericValue(Double value) {
		assert getType() == IvrPlatformConfigDto.SensorType.GAUGE;
		synchronized (mutex) {
			if (!ObjectUtil.areEqual(value, currentNumeric)) {
				currentNumeric = value;
				scheduleFireEvent();
			}
		}
	}

	@Override
	public abstract IvrPlatformConfigDto.SensorType getType();

	protected void fireValueListener() {
		// These locals carry the snapshot taken under the mutex into the unlocked listener calls.
		GpioLevel gpioLevelToReport = GpioLevel.UNKNOWN;
		Double numericToReport = null;
		ArrayList<LocalSensorValueListener> fireList;
		while (true) {
			synchronized (mutex) {
				boolean valueChanged;
				switch (getType()) {
				case GPIO:
					if (forceFireGpioLevel != null) {
						gpioLevelToReport = forceFireGpioLevel;
						forceFireGpioLevel = null;
						// The current level has moved past the forced one, so another pass reports
						// it.
						if (!gpioLevelToReport.equals(currentGpioLevel)) {
							// schedule another report.
							fireAgain = true;
						}
					} else {
						gpioLevelToReport = currentGpioLevel;
					}
					valueChanged = !gpioLevelToReport.equals(reportedGpioLevel);
					reportedGpioLevel = gpioLevelToReport;
					break;
				case GAUGE:
					numericToReport = currentNumeric;
					valueChanged = !ObjectUtil.areEqual(numericToReport, reportedNumeric);
					reportedNumeric = numericToReport;
					break;
				default:
					throw new Error("Unknown sensor type " + getType());
				}

				// No change: only the new listeners get the current value, and they then join
				// listeners.
				if (!valueChanged) {
					if (newListeners.isEmpty()) {
						fireList = null;
					} else {
						// only the new listeners need to be told the current value
						fireList = new ArrayList<>(newListeners);
						listeners.addAll(newListeners);
						newListeners.clear();
					}
				} else {
					listeners.addAll(newListeners);
					newListeners.clear();
					// A copy, so listeners can be added or removed while calls are in progress.
					fireList = new ArrayList<>(listeners);
				}
			}

			if (fireList != null) {
				for (LocalSensorValueListener l : fireList) {
					try {
						switch (getType()) {
						case GPIO:
							l.gpioValueChanged(GpioValue.getState(gpioLevelToReport, activeWhenHigh));
							break;
						case GAUGE:
							l.numericValueChanged(numericToReport);
							break;
						}
					} catch (Throwable t) {
						// A listener exception is logged and does not stop the remaining
						// listeners.
						LOG.error(t, "Error calling valueChange()");
					}
				}
			}

			// Checked under mutex, so a setter arriving after this check sees firing false and
			// starts a new run; no update is lost.
			synchronized (mutex) {
				if (fireAgain) {
					fireAgain = false;
				} else {
					firing = false;
					break;
				}
			}
		}
	}
}
