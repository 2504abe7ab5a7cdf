/*
 * Persistent basestation record, unique by uuid, holding its identity (random id, uuid, local and
 * wrong-uuid flags, display name), its reported type, serial number and software version, first
 * and last seen times, a connected flag and an optional audit location. The static LOCAL instance
 * is a shared in-memory copy of the local basestation; setupLocalBasestation fills it from a
 * loaded entity, including its id and version. The full constructor supplies defaults for name,
 * serial number, software version and type so the @NotNull columns are satisfied.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints=@UniqueConstraint(columnNames={"uuid"}))
public class Basestation extends SerializableHibernateEntity
{
    private static final long serialVersionUID = 3500304934235381600L;

    // Starts empty from the no-argument constructor and holds default field values until
    // setupLocalBasestation fills it.
    public static final Basestation LOCAL = new Basestation();

    private int randomId;
    private String uuid;
    private boolean local;
    private boolean wrongUuid;
    // Persisted through getDisplayName and setDisplayName, so the property is displayName rather
    // than name.
    private String name;

    private BasestationType basestationType;
    private String serialNumber;
    private Date firstSeenTime;
    private Date lastSeenTime;
    private boolean connected;
    private String softwareVersion;
    private AuditLocation location;

    public Basestation(int randomId, String uuid, boolean local, boolean wrongUuid, String name)
    {
        this.randomId = randomId;
        this.uuid = uuid;
        this.local = local;
        this.wrongUuid = wrongUuid;
        // An empty name falls back to the random id as eight hex digits, for example 255 gives
        // "000000ff" and -1 gives "ffffffff".
        this.name = StringUtil.isEmpty(name) ? getRandomIdAsHex() : name;

        // Empty strings and UNKNOWN rather than null, because these properties are @NotNull.
        this.serialNumber = "";
        this.softwareVersion = "";
        this.basestationType = BasestationType.UNKNOWN;
    }

    public Basestation()
    {
    }

    @NotNull
    public final int getRandomId()
    {
        return randomId;
    }
    public void setRandomId(int randomId)
    {
        this.randomId = randomId;
    }

    @NotNull
    @Column(length=255)
    public String getUuid()
    {
        return uuid;
    }
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    @NotNull
    @Column(name = "is_local")
    public boolean isLocal()
    {
        return local;
    }
    public void setLocal(boolean local)
    {
        this.local = local;
    }

    @NotNull
    public boolean isWrongUuid()
    {
        return wrongUuid;
    }
    public void setWrongUuid(boolean wrongUuid)
    {
        this.wrongUuid = wrongUuid;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getDisplayName()
    {
        return name;
    }
    public void setDisplayName(String name)
    {
        this.name = name;
    }

    @NotNull
    public BasestationType getBasestationType()
    {
        return basestationType;
    }
    public void setBasestationType(BasestationType basestationType)
    {
        this.basestationType = basestationType;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getSerialNumber()
    {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber)
    {
        // Checked only when assertions are enabled; otherwise a null passes through and fails the
        // @NotNull validation later.
        assert (serialNumber != null);
        this.serialNumber = serialNumber;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getFirstSeenTime()
    {
        return firstSeenTime;
    }
    public void setFirstSeenTime(Date firstSeenTime)
    {
        this.firstSeenTime = firstSeenTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastSeenTime()
    {
        return lastSeenTime;
    }
    public void setLastSeenTime(Date lastSeenTime)
    {
        this.lastSeenTime = lastSeenTime;
    }

    public boolean getConnected()
    {
        return connected;
    }
    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion)
    {
        assert (softwareVersion != null);
        this.softwareVersion = softwareVersion;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "audit_location_id", nullable = true)
    public AuditLocation getLocation()
    {
        return location;
    }
    public void setLocation(AuditLocation location)
    {
        this.location = location;
    }

    // Any exception from formatting yields null instead of propagating to the caller.
    @Transient
    public final String getRandomIdAsHex()
    {
        try
        {
            return String.format("%08x", getRandomId());
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    // Copies the identity fields, the persistent id and the version into LOCAL so it matches the
    // stored row, and forces local to true whatever the source says. Type, serial number, software
    // version, seen times and location of LOCAL are left unchanged.
    @Transient
    public static void setupLocalBasestation(Basestation local)
    {
        LOCAL.randomId = local.randomId;
        LOCAL.uuid = local.uuid;
        LOCAL.local = true;
        LOCAL.name = local.name;
        LOCAL.copyIdFrom(local);
        LOCAL.setVersion(local.getVersion());
    }
}
