/*
 * Lists device capabilities by the exact constant names used in JSON, each with a human-readable
 * description that toString returns. The Adapter maps unrecognised names to unknown instead of
 * failing. The static helpers test membership and turn arrays back into constant names for output.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;

public enum Pss2DeviceCapability
{
    unknown("Unknown"),
    mp2("MPEG audio layer II"),
    idle_suspend("Use low power mode when idle"),
    at_base_warning("Sound alarm & power off if disconnected when not assigned"),
    vinput_internal_sensor("Internal video sensor"),
    vinput_external_camera("External video camera"),
    prerecord("Pre-recording"),
    fps_30("30 fps"),
    no_video_key("No video key"),
    vstd_656p("656p capture"),
    vstd_1056x720("1056x720 capture"),
    recontain_to_mp4("Recontain to MP4 on download"),
    mp4("Record in MP4 format"),
    wifi("Has wifi interface"),
    wifi_power_mode_automatic("Support wifi automatic power management"),
    gamma_table("Configurable gamma correction"),
    gestures_vb300("Configurable gestures for VB-300 style button layout"),
    ulaw("G.711 uLaw audio"),
    wireless_power_policy_manual("Manual wireless power policy"),
    burn_track("burn_track"),
    prerecord_manual("Manual pre-record control"),
    wss("WebSocket streaming");

    private final String description;

    private Pss2DeviceCapability(String description)
    {
        this.description = description;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Arrays.toString calls each element's toString, so this yields descriptions: {mp4, wss} gives
     * "[Record in MP4 format, WebSocket streaming]".
     */
    public static String toString(Pss2DeviceCapability[] capabilities)
    {
        return Arrays.toString(capabilities);
    }

    public static class Adapter
        implements JsonDeserializer<Pss2DeviceCapability>
    {
        @Override
        public Pss2DeviceCapability deserialize
                                    (
                                        JsonElement                json,
                                        Type                       typeOfT,
                                        JsonDeserializationContext context
                                    )
                                    throws JsonParseException
        {
            try
            {
                // valueOf is case-sensitive, so "MP4" or any name not declared here throws and
                // falls back to unknown rather than failing deserialization.
                return Pss2DeviceCapability.valueOf(json.getAsString());
            }
            catch (IllegalArgumentException ex)
            {
                return Pss2DeviceCapability.unknown;
            }
        }
    }

    public interface Checker
    {
        boolean hasCapability(Pss2DeviceCapability cap);
    }

    public static boolean hasCapability(Pss2DeviceCapability[] capabilities, Pss2DeviceCapability capability)
    {
        // A null array counts as having no capabilities, so the result is false.
        return (capabilities != null
                && Arrays.asList(capabilities).contains(capability));
    }

    public static String[] names(Pss2DeviceCapability[] caps)
    {
        if (caps == null)
            return null;

        // Uses name() rather than toString, so the output matches the JSON form the Adapter
        // accepts; a null element throws NullPointerException.
        String[] names = new String[caps.length];

        for (int i = 0; i < caps.length; ++i)
            names[i] = caps[i].name();

        return names;
    }
}
