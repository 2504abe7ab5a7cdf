/*
 * Holds the whole IVR configuration: settings plus channel and sensor lists, in a Serializable
 * object. The nested IvrConfigUserType maps it through the JsonUserType base class for the
 * Hibernate layer. Lookup helpers search the lists by id or by name.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.IvrChannelAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IvrConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    static public class IvrConfigUserType extends JsonUserType<IvrConfig>
    {
        public IvrConfigUserType()
        {
            super(IvrConfig.class);
        }
    }

    public IvrSettingsAdto settings;
    public List<IvrChannelAdto> channels;
    public List<IvrSensorAdto> sensors;

    /**
     * Starts with empty settings and empty lists, so a new config has no null parts.
     */
    public IvrConfig()
    {
        settings = new IvrSettingsAdto();
        channels = new ArrayList<>();
        sensors = new ArrayList<>();
    }

    /**
     * equals uses settings, channels and sensors; hashCode uses only the list sizes, since those
     * classes define equals without hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        IvrConfig other = (IvrConfig) obj;
        return
              ObjectUtil.areEqual(settings, other.settings) &&
              ObjectUtil.areEqual(channels, other.channels) &&
              ObjectUtil.areEqual(sensors, other.sensors);
    }

    @Override
    public int hashCode()
    {
        // A null list counts as size -1, so a null list and an empty one hash differently; for
        // example, two channels and no sensors give Objects.hash(2, 0).
        return Objects.hash(channels == null ? -1 : channels.size(), sensors == null ? -1 : sensors.size());
    }

    public IvrChannelAdto findChannel(int id)
    {
        // Returns the first match. When nothing matches, Optional.get throws
        // NoSuchElementException rather than returning null, and the other two finders behave the
        // same way.
        return channels.stream().filter(c->c.id == id).findFirst().get();
    }

    public IvrChannelAdto findChannel(String name)
    {
        return channels.stream().filter(c->c.name.equals(name)).findFirst().get();
    }

    public IvrSensorAdto findSensor(int id)
    {
        return sensors.stream().filter(s->s.id == id).findFirst().get();
    }
}
