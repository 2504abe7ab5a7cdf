/*
 * Writes an audit entry whenever the combined state of the GPIO sensors changes. On each level
 * change it rebuilds one text summary of all GPIO-type sensors. It logs that summary only when it
 * differs from the last one logged. The constructor logs the starting state.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.gpio.LocalSensorValueListener;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

public class IvrGpioEventAuditor implements LocalSensorValueListener
{
    private final Logic logic;
    private final Collection<LocalSensor> sensors;
    private String lastStates;

    public IvrGpioEventAuditor(Logic logic, Collection<LocalSensor> sensors)
    {
        this.logic = logic;
        // Copies the collection, so shutdown detaches from the same sensors it attached to, even
        // if the caller's collection changes later.
        this.sensors = new ArrayList<>(sensors);
        this.sensors.forEach(sensor->sensor.addValueListener(this));
        auditGpioEventState();
    }

    public void shutdown()
    {
        sensors.forEach(sensor->sensor.removeValueListener(this));
    }

    @Override
    public void gpioValueChanged(GpioValue level)
    {
        auditGpioEventState();
    }

    @Override
    public void numericValueChanged(Double value)
    {
    }

    void auditGpioEventState()
    {
        // Serializes callers, so two changes cannot both compare against the same lastStates.
        synchronized (this)
        {
            StringBuilder sb = new StringBuilder();
            sensors.forEach(sensor->
            {
                if (sensor.getType() == IvrPlatformConfigDto.SensorType.GPIO)
                {
                    sb.append(sensor.getName()).append(':');
                    Boolean active = sensor.getGpioValue().toBool();
                    // Each GPIO sensor adds "name:state ", for example "S1:active S2:unknown ",
                    // where a null toBool() gives unknown; sensors of other types add nothing.
                    sb.append(active==null ? "unknown" : active ? "active" : "inactive");
                    sb.append(' ');
                }
            });
            String states = sb.toString();
            // lastStates is null only before the first entry, so the constructor's call always
            // logs, even an empty summary when there are no GPIO sensors.
            if (lastStates == null || !StringUtil.areEqual(lastStates, states))
            {
                logic.log(AuditLog.gpioEvent(AuditEntry.EventType.GPIO_STATE_CHANGE, null, sb.toString()));
                lastStates = states;
            }
        }
    }
}
