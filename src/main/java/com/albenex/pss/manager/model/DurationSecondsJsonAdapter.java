package com.albenex.pss.manager.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Duration;

/**
 * Writes a {@link Duration} as a JSON number of whole seconds and reads it back. Put on a field
 * with {@code @JsonAdapter}, so settings stored as JSON need no adapter for java.time registered
 * on the Gson that reads them.
 */
public class DurationSecondsJsonAdapter extends TypeAdapter<Duration> {

	@Override
	public void write(JsonWriter out, Duration value) throws IOException {
		if (value == null)
			out.nullValue();
		else
			out.value(value.getSeconds());
	}

	@Override
	public Duration read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return Duration.ofSeconds(in.nextLong());
	}
}
