/*
 * Measures the clock offset between two peers with a four-timestamp exchange. Both sides stamp
 * with System.currentTimeMillis, and one Gson adapter adds a stamp on each serialize and
 * deserialize. A fresh object (t0 zero) serializes with t0 set. The peer's deserialize fills t1,
 * its serialize then adds t2, and the originator's deserialize finally sets t3, after which
 * getOffset can be read.
 */
package com.albenex.pss.javaagent;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ClockSync
{
    private long t0;
    private long t1;
    private long t2;
    private long t3;

    public static class Adapter
        implements JsonDeserializer<ClockSync>,
                   JsonSerializer<ClockSync>
    {
        @Override
        public ClockSync deserialize
                            (
                                JsonElement                json,
                                Type                       typeOfT,
                                JsonDeserializationContext context
                            )
                            throws JsonParseException
        {
            long       now = System.currentTimeMillis();
            JsonObject o   = json.getAsJsonObject();
            ClockSync  cs  = new ClockSync();
            cs.t0 = o.get("t0").getAsLong();
            cs.t1 = o.get("t1").getAsLong();
            cs.t2 = o.get("t2").getAsLong();

            // A zero t1 marks the first leg arriving at the peer, so now becomes t1. Otherwise the
            // reply has come back and now becomes t3, which is never read from JSON.
            if (cs.t1 == 0L)
                cs.t1 = now;
            else cs.t3 = now;

            return cs;
        }

        @Override
        public JsonElement serialize
                            (
                                ClockSync                  sync,
                                Type                       typeOfSrc,
                                JsonSerializationContext   context
                            )
        {
            JsonObject o = new JsonObject();
            long now = System.currentTimeMillis();

            if (sync.t0 == 0L)
            {
                o.add("t0", context.serialize(now));
                o.add("t1", context.serialize(0L));
                o.add("t2", context.serialize(0L));
                o.add("t3", context.serialize(0L));
            }
            else
            {
                o.add("t0", context.serialize(sync.t0));
                o.add("t1", context.serialize(sync.t1));
                o.add("t2", context.serialize(now));
                o.add("t3", context.serialize(0L));
            }

            return o;
        }
    }

    public long getOffset()
    {
        // Gives the peer clock minus the local clock, assuming equal delay each way: t0=1000,
        // t1=1600, t2=1650, t3=1100 gives (600+550)/2 = 575.
        return ((t1 - t0) + (t2 - t3)) / 2L;
    }
}
