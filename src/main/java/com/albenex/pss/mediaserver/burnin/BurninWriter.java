/*
 * Writes burn-in metadata as a "burnin" JSON property, formatted with the element list that is
 * fixed at construction.
 */
package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayWriter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

public class BurninWriter implements MetadataOverlayWriter<BurninMetadata>{
	private final BurninFormatter formatter;
	private final List<TimecodeTrackElementType> elements;
	
	public BurninWriter(BurninFormatter formatter, List<TimecodeTrackElementType> elements) {	
		this.formatter = formatter;
		this.elements = elements;
	}
	
	@Override
	public void write(BurninMetadata metadata, JsonWriter writer) throws IOException {
		// A null element list makes the formatter emit the raw metadata value.
		writer.name("burnin").value(formatter.format(metadata,elements));
	}

}
