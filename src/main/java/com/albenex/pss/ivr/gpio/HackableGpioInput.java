/*
 * Wraps another sensor under the same name and lets a manual override replace its value. It
 * listens to the source and records each reported value. It then publishes either the override or
 * the source value as its own level. Clearing the override publishes the latest source value
 * again.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class HackableGpioInput extends BaseLocalSensor implements LocalSensorValueListener {
    private LocalSensor srcInput;
    private GpioValue srcValue;
    private GpioValue hackValue;

    public HackableGpioInput(ScheduledExecutorService executor, LocalSensor srcInput) {
        super(executor, srcInput.getName(), srcInput.getDisplayName(), true);
        this.srcInput = srcInput;
        this.srcValue = srcInput.getGpioValue();
        srcInput.addValueListener(this);
    }

    public Boolean getHackValue() {
        return (hackValue != null) ? hackValue.toBool() : null;
    }

    public void setHackValue(Boolean value) {
        hackValue = (value != null) ? GpioValue.fromBool(value) : null;
        // A set override is never UNKNOWN, so while it is set it alone decides the level. With no
        // override, an UNKNOWN source value gives toBool null and therefore an UNKNOWN level.
        super.setGpioLevel(GpioLevel.fromBool(computeValue().toBool()));
    }

    @Override
    public void gpioValueChanged(GpioValue value) {
        srcValue = value;
        // The source value is recorded even while an override is set, so clearing the override
        // restores the current reading.
        if (hackValue == null) {
            super.setGpioLevel(GpioLevel.fromBool(computeValue().toBool()));
        }
    }

    @Override
    public void numericValueChanged(Double value) {
    }

    @Override
    public void shutdown() {
        // Detaches from the source before shutting it down; the wrapper also handles the source's
        // shutdown.
        srcInput.removeValueListener(this);
        srcInput.shutdown();
        super.shutdown();
    }

    @Override
    public IvrPlatformConfigDto.SensorType getType() {
        return IvrPlatformConfigDto.SensorType.GPIO;
    }

    protected GpioValue computeValue() {
        return (hackValue != null) ? hackValue.orElse(srcValue) : srcValue;
    }
}
