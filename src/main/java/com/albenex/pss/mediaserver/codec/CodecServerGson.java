package com.albenex.pss.mediaserver.codec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson used for the JSON the media server reads and writes (statistics, metadata, fail
 * analysis, sizes). NaN and infinite values are written rather than failing the response.
 */
public final class CodecServerGson {

    public static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private CodecServerGson() {
    }
}
