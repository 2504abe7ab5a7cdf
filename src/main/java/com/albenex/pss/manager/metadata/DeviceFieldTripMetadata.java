/*
 * Describes a device field trip as metadata. The constructor copies ids and settings from a
 * DeviceFieldTrip, turns the entities it refers to into metadata objects through a
 * MetadataBuilder, and stamps the current time. Getters fill in values missing from parsed JSON: a
 * zero recorder identifier falls back to the device's random id, and a null pre-record value falls
 * back to the recorder profile and then to 0. The nested Adapter deserializes the type with a
 * plain Gson.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceFieldTrip;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DeviceFieldTripMetadata extends ReferenceableMetadata {

    private BasestationMetadata basestation;
    private DeviceMetadata device;
    private int randomId;
    private int recorderIdentifier;
    private Date startTimestamp;
    private DeviceOperatorMetadata operator;
    /**
     * Never set by the constructor and has no setter, so it holds a value only when read from
     * JSON.
     */
    private RecorderProfileMetadata recorderProfile;
    /**
     * An Integer rather than an int, so a value missing from JSON stays null and getPrerecordSecs
     * can fall back to the profile.
     */
    private Integer preRecordSecs;
    private boolean autoReassign;

    protected DeviceFieldTripMetadata() {
    }

    public DeviceFieldTripMetadata(DeviceFieldTrip fieldTrip, MetadataBuilder refBuilder) {
        this.basestation = refBuilder.getBasestationMetadata(fieldTrip.getBasestation());
        this.device = refBuilder.getDeviceMetadata(fieldTrip.getDevice());
        this.randomId = fieldTrip.getRandomId();
        this.recorderIdentifier = fieldTrip.getRecorderIdentifier();
        // The time this metadata was built, not a value taken from the field trip.
        this.startTimestamp = new Date();
        this.operator = refBuilder.getDeviceOperatorMetadata(fieldTrip.getAssignedOperator());
        this.autoReassign = fieldTrip.getAutoReassign();
        this.preRecordSecs = fieldTrip.getPrerecordSecs();
    }

    public String toString() {
        // A missing basestation is printed as 0.
        int basestationIdentifier = (basestation == null) ? 0 : basestation.getRandomId();

        // Basestation 255, recorder 16 and random id -1 print as "0x000000ff 0x00000010
        // 0xffffffff"; a negative int shows as its 32-bit two's complement.
        return String.format("0x%08x 0x%08x 0x%08x", basestationIdentifier, recorderIdentifier, randomId);
    }

    public BasestationMetadata getBasestation() {
        return basestation;
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public int getRandomId() {
        return randomId;
    }

    public int getRecorderIdentifier() {
        // With recorderIdentifier 0 and a device whose random id is 42, this returns 42. Without a
        // device it returns 0.
        if (recorderIdentifier == 0 && device != null) {
            return device.getRandomId();
        }
        return recorderIdentifier;
    }

    public DeviceOperatorMetadata getOperator() {
        return operator;
    }

    public boolean getAutoReassign() {
        return autoReassign;
    }

    /**
     * Order of precedence: an explicit preRecordSecs, then the recorder profile's pre-start
     * seconds, then 0.
     */
    public int getPrerecordSecs() {
        if (preRecordSecs != null) {
            return preRecordSecs;
        } else if (recorderProfile != null) {
            return recorderProfile.getPreStartSeconds();
        }
        return 0;
    }

    public static class Adapter implements JsonDeserializer<DeviceFieldTripMetadata> {

        @Override
        public DeviceFieldTripMetadata deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Calling the context for this same type would run this adapter again. A separate Gson
            // from createSimpleGson is therefore built on each call.
            return MetadataGsonBuilder.createSimpleGson().fromJson(json, DeviceFieldTripMetadata.class);
        }

    }
}
