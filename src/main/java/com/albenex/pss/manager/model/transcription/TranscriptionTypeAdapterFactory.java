package com.albenex.pss.manager.model.transcription;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;

/**
 * This class provides a mechanism to set up automatic serialization and deserialization of records.
 * Records are instantiated by invoking their canonical constructor with the values read from JSON.
 */
public class TranscriptionTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final com.google.gson.Gson gson, final TypeToken<T> type) {
		final Class<? super T> clazz = type.getRawType();
		// Returning null tells Gson this factory does not handle the type, letting other adapters
		// handle non-record types.
		if (!clazz.isRecord()) return null;
		return new AutomatedTranscriptTypeAdapter<>(clazz, gson);
	}

	/** 
	 * Implementation of a generic type adapter to serialize any record type into JSON, and provide 
	 * a mechanism to deserialize from JSON back into a record type.
	 */
	private static class AutomatedTranscriptTypeAdapter<T> extends TypeAdapter<T> {
		/** Record type that this adapter knows how to serialize/deserialize */
		private final Class<? super T> clazz;

		/** Already configured Gson framework instance adapters can be built from */
		private final com.google.gson.Gson gson;

		/**
		 * Create a new Gson type adapter capable of translating to/from a given record type 
		 * @param clazz record fields are translated from/to
		 * @param gson framework instance used to build type adapters
		 */
		public AutomatedTranscriptTypeAdapter(final Class<? super T> clazz, final com.google.gson.Gson gson) {
			this.clazz = clazz;
			this.gson = gson;
		}

		/** Write a given instance of the supported record type into a given JSON writer */
		@Override
		public void write(final JsonWriter out, final T value) throws IOException {
			// Null records are written as JSON null rather than an empty object.
			if (value == null) {
				out.nullValue();
				return;
			}

			doWrite(out, value);
		}

		private void doWrite(final JsonWriter out, final T value) throws IOException {
			out.beginObject();
			writeAllComponents(out, value, clazz.getRecordComponents());
			out.endObject();
		}

		private void writeAllComponents(
				final JsonWriter out, 
				final T value, 
				final RecordComponent[] components) throws IOException {
			for (final RecordComponent component : components) {
				try {
					// Components are written in declaration order; a null component is passed to
					// its own adapter, which decides how null is written.
					final Object fieldValue = component.getAccessor().invoke(value);
					out.name(component.getName());
					final TypeAdapter<?> adapter =
							gson.getAdapter(TypeToken.get(component.getGenericType()));
					((TypeAdapter<Object>) adapter).write(out, fieldValue);
				} catch (final Exception e) {
					// Wraps reflection and adapter failures so callers only see the IOException
					// declared by TypeAdapter.
					throw new IOException("Failed to write record component: " + component.getName(), e);
				}
			}
		}

		/** Parse an instance of the supported record type from a given JSON reader */
		@Override
		public T read(final JsonReader in) throws IOException {
			// The null token must be consumed, otherwise the reader stays on it and the next read
			// fails.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}

			return doRead(in);
		}

		private T doRead(final JsonReader in) throws IOException {
			final RecordComponent[] components = clazz.getRecordComponents();
			final var values = new HashMap<String, Object>();

			in.beginObject();
			while (in.hasNext()) {
				updateValues(in, components, values);
			}
			in.endObject();

			// Fields missing from the JSON become null arguments, or default values for
			// primitive components.
			return build(components, values);
		}

		private T build(
				final RecordComponent[] components,
				final HashMap<String, Object> values) {
			// Arguments are placed by component order, which matches the canonical constructor's
			// parameter order.
			final Object[] argValues = new Object[components.length];
			final Class<?>[] argTypes = new Class<?>[components.length];
			for (var i = 0; i < components.length; i++) {
				argTypes[i] = components[i].getType();
				final Object value = values.get(components[i].getName());
				argValues[i] = (value == null && argTypes[i].isPrimitive())
						? Array.get(Array.newInstance(argTypes[i], 1), 0)
						: value;
			}

			return createInstance(argTypes, argValues);
		}

		private void updateValues(
				final JsonReader in, 
				final RecordComponent[] components, 
				final HashMap<String, Object> values) throws IOException {
			// Repeated JSON names overwrite earlier values, so the last occurrence wins.
			final String name = in.nextName();
			final Optional<RecordComponent> found = Arrays.stream(components)
					.filter(component -> component.getName().equals(name))
					.findFirst();
			if (found.isPresent()) {
				final RecordComponent rc = found.get();
				final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(rc.getGenericType()));
				values.put(name, adapter.read(in));
			} else {
				// Unknown names are skipped so extra JSON fields do not break parsing.
				in.skipValue();
			}
		}

		private T createInstance(
				final Class<?>[] argTypes,
				final Object[] args) {
			try {
				final Constructor<? super T> constructor =
						clazz.getDeclaredConstructor(argTypes);
				// Needed for records that are not public or are nested in non-public classes.
				constructor.setAccessible(true);
				return (T) constructor.newInstance(args);
			} catch (final Exception e) {
				// Unchecked exception, so construction failures propagate out of read without
				// being an IOException.
				throw new RuntimeException("Failed to instantiate record: " + clazz.getName(), e);
			}
		}
	}
}
