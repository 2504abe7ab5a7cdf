/*
 * Typed envelope for messages exchanged as JSON objects with a type name and a value. Each Type
 * maps through classForType to its payload class, or to null when the message carries none. The
 * nested Adapter reads the type name first and decodes the value with the class mapped to that
 * type. Callers check getType and then call the matching as-accessor, which casts the stored
 * value. Both registration methods must be applied to a GsonBuilder before messages and their
 * payloads can be decoded.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.javaagent.ClockSync;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;
import com.albenex.pss.manager.metadata.TypeAdapterUtil;
import com.albenex.pss.util.ObjectUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class Message {
    /**
     * Names are matched exactly against the JSON type string by valueOf, so renaming a constant
     * changes the wire format; unknown stands in for any name not listed.
     */
    public static enum Type {
        interfaceVersion,
        upgradeStatusEnable,
        upgradeStatus,
        upgradeImageWritten,

        requestDeviceCapabilities,
        deviceCapabilities,

        requestCapsConfiguration,
        capsConfiguration,
        capsConfigure,

        touchAssignEnable,

        batteryStatusEnable,
        batteryStatus,

        requestBoardOptions,
        boardOptions,
        boardOptionsConfigure,

        reassignRequestStatus,
        reassignStatus,
        reassignConfigure,
        reassignConfigureResponse,
        reassignClear,
        reassignUpdateTimeZone,

        heartbeatEnable,
        heartbeat,

        clockSyncEnable,
        clockSync,
        clockSyncStatus,
        
        unknown,
    }

    private Type type;
    private Object value;

    public Message(Type type, Object value) {
        // The payload's runtime class must equal the mapped class, and payload-less types must get
        // null; arrays compare by array class, e.g. deviceCapabilities needs a
        // Pss2DeviceCapability[].
        assert ObjectUtil.areEqual(classForType(type), value == null ? null : value.getClass());
        
        this.type = type;
        this.value = value;
    }

    /**
     * Used by reflective deserialization, leaving both fields null.
     */
    protected Message() {}

    public Type getType() {
        return type;
    }

    public InterfaceVersion asInterfaceVersion() {
        // With assertions disabled a mismatched type fails only at the cast, as a
        // ClassCastException, or returns null for a null value.
        assert type == Type.interfaceVersion;
        return (InterfaceVersion)value;
    }

    public UpgradeStatus asUpgradeStatus() {
        assert type == Type.upgradeStatus;
        return (UpgradeStatus)value;
    }

    public Pss2DeviceCapability[] asDeviceCapabilities() {
        assert type == Type.deviceCapabilities;
        return (Pss2DeviceCapability[])value;
    }

    public Pss2DeviceCapabilityConfiguration[] asCapsConfiguration() {
        assert type == Type.capsConfiguration;
        return (Pss2DeviceCapabilityConfiguration[])value;
    }

    public BatteryStatus asBatteryStatus() {
        assert type == Type.batteryStatus;
        return (BatteryStatus)value;
    }

    public BoardOptions asBoardOptions() {
        assert type == Type.boardOptions;
        return (BoardOptions)value;
    }

    public ReassignStatus asReassignStatus() {
        assert type == Type.reassignStatus;
        return (ReassignStatus)value;
    }

    public ReassignConfigurationResponse asReassignConfigurationResponse() {
        assert type == Type.reassignConfigureResponse;
        return (ReassignConfigurationResponse)value;
    }

    public Heartbeat asHeartbeat() {
        assert type == Type.heartbeat;
        return (Heartbeat)value;
    }

    public ClockSync asClockSync() {
        assert type == Type.clockSync;
        return (ClockSync)value;
    }

    public ClockSyncStatus asClockSyncStatus() {
        assert type == Type.clockSyncStatus;
        return (ClockSyncStatus)value;
    }

    /**
     * Holds the unrecognized type name read from the JSON, e.g. a message typed foo returns foo.
     */
    public String getUnknownType() {
        assert type == Type.unknown;
        return (String)value;
    }

    /**
     * Registers the envelope adapter and the field trip metadata adapter.
     */
    public static void registerMessageTypeAdapters(GsonBuilder builder) {
        builder.registerTypeAdapter(Message.class, new Adapter());
        builder.registerTypeAdapter(DeviceFieldTripMetadata.class, new DeviceFieldTripMetadata.Adapter());
    }

    /**
     * Registers the shared adapters plus the UpgradeState adapter.
     */
    public static void registerCommonTypeAdapters(GsonBuilder builder) {
        TypeAdapterUtil.registerCommonTypeAdapters(builder);
        builder.registerTypeAdapter(UpgradeState.class, new UpgradeState.Adapter());
    }

    private static class Adapter
    implements JsonDeserializer<Message>, JsonSerializer<Message> {
        @Override
        public Message deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject o = json.getAsJsonObject();
            // The type field is required; a missing one makes getAsString fail on null.
            String typeName = o.get("type").getAsString();
            Type type;
            Object value;
            try {
                // An unrecognized name makes valueOf throw IllegalArgumentException, which is
                // turned into an unknown message whose value is the raw name; any
                // IllegalArgumentException from decoding the value takes the same path.
                type = Type.valueOf(typeName);
                value = context.deserialize(o.get("value"), classForType(type));
            }
            catch (IllegalArgumentException e) {
                type = Type.unknown;
                value = typeName;
            }
            // Going through the constructor re-checks the payload class against the type when
            // assertions are on.
            return new Message(type, value);
        }

        @Override
        public JsonElement serialize(Message src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            // The enum is written by its name, which is the same form deserialize reads back with
            // valueOf.
            o.add("type", context.serialize(src.type));
            o.add("value", context.serialize(src.value));
            return o;
        }
    }

    public static java.lang.reflect.Type classForType(Type type) {
        // Request and enable types with no payload return null, as does any type not listed, which
        // reaches the default branch, such as reassignClear.
        switch (type) {
        case interfaceVersion:
            return InterfaceVersion.class;
        case upgradeStatusEnable:
            return null;
        case upgradeStatus:
            return UpgradeStatus.class;
        case upgradeImageWritten:
            return UpgradeImageWritten.class;

        case requestDeviceCapabilities:
            return null;
        case deviceCapabilities:
            return Pss2DeviceCapability[].class;

        case requestCapsConfiguration:
            return null;
        case capsConfiguration:
            return Pss2DeviceCapabilityConfiguration[].class;
        case capsConfigure:
            return Pss2DeviceCapabilityConfiguration[].class;

        case touchAssignEnable:
            return TouchAssignEnable.class;

        case batteryStatusEnable:
            return null;
        case batteryStatus:
            return BatteryStatus.class;

        case requestBoardOptions:
            return null;
        case boardOptions:
            return BoardOptions.class;
        case boardOptionsConfigure:
            return BoardOptions.class;

        case reassignRequestStatus:
            return null;
        case reassignStatus:
            return ReassignStatus.class;
        case reassignConfigure:
            return ReassignConfiguration.class;
        case reassignConfigureResponse:
            return ReassignConfigurationResponse.class;
        case reassignUpdateTimeZone:
            // The time zone update carries a bare string.
            return String.class;

        case heartbeatEnable:
            return HeartbeatEnable.class;
        case heartbeat:
            return Heartbeat.class;

        case clockSyncEnable:
            return null;
        case clockSync:
            return ClockSync.class;
        case clockSyncStatus:
            return ClockSyncStatus.class;

        case unknown:
            // Matches the raw type name stored by the adapter for unrecognized messages.
            return String.class;

        default:
            return null;
        }
    }
}
