package com.pelrorel.statistics.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class JsonTest {

	private static final String TEXT = "say \"hi\" \\ back/slash\n\ttab \u0001 中文 \u2028";

	@Test
	public void writerOutputReadsBack() throws IOException {
		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);
		writer.beginObject();
		writer.name("evt").beginArray();
		writer.beginObject().name(TEXT).value(TEXT).name("ts").value(-1234567890123L).endObject();
		writer.beginObject().endObject();
		writer.endArray();
		writer.endObject();
		writer.close();

		JsonReader reader = new JsonReader(new StringReader(out.toString()));
		reader.beginObject();
		assertEquals("evt", reader.nextName());
		reader.beginArray();
		reader.beginObject();
		assertEquals(TEXT, reader.nextName());
		assertEquals(TEXT, reader.nextString());
		assertEquals("ts", reader.nextName());
		assertEquals(-1234567890123L, reader.nextLong());
		assertFalse(reader.hasNext());
		reader.endObject();
		reader.beginObject();
		assertFalse(reader.hasNext());
		reader.endObject();
		assertFalse(reader.hasNext());
		reader.endArray();
		reader.endObject();
		reader.close();
	}

	@Test
	public void brokenInputEndsInIOException() {
		String[] broken = { "", "{", "{\"evt\":[{\"id\":\"a", "{\"evt\" []}", "{\"ts\":12x}",
				"{\"id\":\"\\q\"}", "{\"id\":\"a\" \"b\":\"c\"}", "{evt:[]}" };
		for (String input : broken) {
			JsonReader reader = new JsonReader(new StringReader(input));
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					reader.nextName();
					if (input.contains("ts")) {
						reader.nextLong();
					} else {
						reader.nextString();
					}
				}
				reader.endObject();
				fail("no IOException for " + input);
			} catch (IOException expected) {
			}
		}
	}
}
