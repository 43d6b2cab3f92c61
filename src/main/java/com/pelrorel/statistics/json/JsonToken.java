package com.pelrorel.statistics.json;

/**
 * A structure, name, or value type in a JSON-encoded string.
 */
public enum JsonToken {

  /**
   * The opening of a JSON array. Written using
   * {@link com.pelrorel.statistics.json.JsonWriter#beginArray} and read using {@link com.pelrorel.statistics.json.JsonReader#beginArray}.
   */
  BEGIN_ARRAY,

  /**
   * The closing of a JSON array. Written using
   * {@link com.pelrorel.statistics.json.JsonWriter#endArray} and read using {@link com.pelrorel.statistics.json.JsonReader#endArray}.
   */
  END_ARRAY,

  /**
   * The opening of a JSON object. Written using
   * {@link com.pelrorel.statistics.json.JsonWriter#beginObject} and read using {@link com.pelrorel.statistics.json.JsonReader#beginObject}.
   */
  BEGIN_OBJECT,

  /**
   * The closing of a JSON object. Written using
   * {@link com.pelrorel.statistics.json.JsonWriter#endObject} and read using {@link com.pelrorel.statistics.json.JsonReader#endObject}.
   */
  END_OBJECT,

  /**
   * A JSON property name. Within objects, tokens alternate between names and
   * their values. Written using {@link com.pelrorel.statistics.json.JsonWriter#name} and read using {@link com.pelrorel.statistics.json.JsonReader#nextName}
   */
  NAME,

  /**
   * A JSON string.
   */
  STRING,

  /**
   * A JSON number represented in this API by a Java {@code double}, {@code
   * long}, or {@code int}.
   */
  NUMBER,

  /**
   * A JSON {@code true} or {@code false}.
   */
  BOOLEAN,

  /**
   * A JSON {@code null}.
   */
  NULL,

  /**
   * The end of the JSON stream. This sentinel value is returned by {@link
   * com.pelrorel.statistics.json.JsonReader#peek()} to signal that the JSON-encoded value has no more
   * tokens.
   */
  END_DOCUMENT
}
