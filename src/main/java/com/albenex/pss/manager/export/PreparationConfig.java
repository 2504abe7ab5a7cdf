package com.albenex.pss.manager.export;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One preparation of a video file: the edit (annotation config: crop, transform, redactions ...)
 * applied to the video before it is used. A video file keeps the list of its preparations as JSON
 * (VideoFile.preparationConfig); the last one is the current one.
 * <p>
 * The JSON is an array of objects with an "annotationConfig" member, written with the
 * annotation config Gson.
 */
public class PreparationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public AnnotationConfig annotationConfig;

    public PreparationConfig() {
    }

    public PreparationConfig(AnnotationConfig annotationConfig) {
        this.annotationConfig = annotationConfig;
    }

    public AnnotationConfig getAnnotationConfig() {
        return annotationConfig;
    }

    /**
     * Reads the stored list; null or empty text gives an empty list.
     */
    public static List<PreparationConfig> fromJson(String json) {
        if (StringUtil.isEmpty(json)) {
            return new ArrayList<>();
        }
        Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
        PreparationConfig[] configs = gson.fromJson(json, PreparationConfig[].class);
        return configs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(configs));
    }

    /**
     * Writes the list for storing.
     */
    public static String toJson(List<PreparationConfig> configs) {
        Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
        return gson.toJson(configs, new TypeToken<List<PreparationConfig>>() {}.getType());
    }
}
