package com.albenex.pss.util.mp4;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.PropertyBoxParserImpl;

/**
 * The box parser for reading MP4/MOV files: the library's mapping, with the product's own boxes
 * and the box classes that keep raw bytes ({@link MyAvccBox}, {@link MyGlblBox},
 * {@link MySampleDependencyTypeBox}) or tolerate cut-short files ({@link PssMediaDataBox}).
 */
public final class Mp4BoxParser {

    private static final String LIBRARY_MAPPING = "/isoparser-default.properties";

    private static volatile BoxParser instance;

    private Mp4BoxParser() {
    }

    /** The shared parser (it keeps its per-parse state per thread). */
    public static BoxParser get() {
        BoxParser parser = instance;
        if (parser == null) {
            synchronized (Mp4BoxParser.class) {
                parser = instance;
                if (parser == null) {
                    parser = new PropertyBoxParserImpl(createMapping());
                    instance = parser;
                }
            }
        }
        return parser;
    }

    static Properties createMapping() {
        Properties mapping = new Properties();
        try (InputStream in = PropertyBoxParserImpl.class.getResourceAsStream(LIBRARY_MAPPING)) {
            if (in == null) {
                throw new IOException("Missing " + LIBRARY_MAPPING);
            }
            mapping.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the MP4 box mapping", e);
        }
        mapping.setProperty("avcC", MyAvccBox.class.getName());
        mapping.setProperty("glbl", MyGlblBox.class.getName());
        mapping.setProperty("hdlr", MyHandlerBox.class.getName());
        mapping.setProperty("sdtp", MySampleDependencyTypeBox.class.getName());
        mapping.setProperty("mdat", PssMediaDataBox.class.getName());
        mapping.setProperty("chan", AudioChannelLayoutBox.class.getName());
        mapping.setProperty(PssTimeZoneBox.TYPE, PssTimeZoneBox.class.getName());
        mapping.setProperty(PssTimecodeTrackBox.TYPE, PssTimecodeTrackBox.class.getName());
        mapping.setProperty("udta-" + PssTimeZoneBox.TYPE, PssTimeZoneBox.class.getName());
        mapping.setProperty("udta-" + PssTimecodeTrackBox.TYPE, PssTimecodeTrackBox.class.getName());
        return mapping;
    }
}
