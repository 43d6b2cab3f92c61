package com.pelrorel.statistics.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes a JSON-encoded value to a stream, one token at a time: names and
 * values inside objects, values inside arrays. Strings are escaped.
 */
public class JsonWriter implements Closeable {

  private final Writer out;
  private final ArrayList<JsonScope> stack = new ArrayList<JsonScope>();

  public JsonWriter(Writer out) {
    if (out == null) {
      throw new NullPointerException("out == null");
    }
    this.out = out;
    stack.add(JsonScope.EMPTY_DOCUMENT);
  }

  public JsonWriter beginArray() throws IOException {
    return open(JsonScope.EMPTY_ARRAY, '[');
  }

  public JsonWriter endArray() throws IOException {
    return close(JsonScope.EMPTY_ARRAY, JsonScope.NONEMPTY_ARRAY, ']');
  }

  public JsonWriter beginObject() throws IOException {
    return open(JsonScope.EMPTY_OBJECT, '{');
  }

  public JsonWriter endObject() throws IOException {
    return close(JsonScope.EMPTY_OBJECT, JsonScope.NONEMPTY_OBJECT, '}');
  }

  /** Writes the property name; a value must follow. */
  public JsonWriter name(String name) throws IOException {
    if (name == null) {
      throw new NullPointerException("name == null");
    }
    JsonScope context = peek();
    if (context == JsonScope.NONEMPTY_OBJECT) {
      out.write(',');
    } else if (context != JsonScope.EMPTY_OBJECT) {
      throw new IllegalStateException("Nesting problem: " + stack);
    }
    replaceTop(JsonScope.DANGLING_NAME);
    string(name);
    out.write(':');
    return this;
  }

  public JsonWriter value(String value) throws IOException {
    beforeValue();
    if (value == null) {
      out.write("null");
    } else {
      string(value);
    }
    return this;
  }

  public JsonWriter value(long value) throws IOException {
    beforeValue();
    out.write(Long.toString(value));
    return this;
  }

  /** Flushes and closes the stream; throws if the document is incomplete. */
  public void close() throws IOException {
    out.close();
    JsonScope context = peek();
    if (stack.size() > 1 || context != JsonScope.NONEMPTY_DOCUMENT && context != JsonScope.CLOSED) {
      throw new IOException("Incomplete document");
    }
    replaceTop(JsonScope.CLOSED);
  }

  private JsonWriter open(JsonScope empty, char bracket) throws IOException {
    beforeValue();
    stack.add(empty);
    out.write(bracket);
    return this;
  }

  private JsonWriter close(JsonScope empty, JsonScope nonempty, char bracket) throws IOException {
    JsonScope context = peek();
    if (context != nonempty && context != empty) {
      throw new IllegalStateException("Nesting problem: " + stack);
    }
    stack.remove(stack.size() - 1);
    out.write(bracket);
    return this;
  }

  private JsonScope peek() {
    return stack.get(stack.size() - 1);
  }

  private void replaceTop(JsonScope topOfStack) {
    stack.set(stack.size() - 1, topOfStack);
  }

  /** Updates the scope before a value is written, adding a separator where one is due. */
  private void beforeValue() throws IOException {
    switch (peek()) {
      case EMPTY_DOCUMENT:
        replaceTop(JsonScope.NONEMPTY_DOCUMENT);
        break;
      case EMPTY_ARRAY:
        replaceTop(JsonScope.NONEMPTY_ARRAY);
        break;
      case NONEMPTY_ARRAY:
        out.write(',');
        break;
      case DANGLING_NAME:
        replaceTop(JsonScope.NONEMPTY_OBJECT);
        break;
      default:
        throw new IllegalStateException("Nesting problem: " + stack);
    }
  }

  private void string(String value) throws IOException {
    out.write('"');
    for (int i = 0, length = value.length(); i < length; i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"':
        case '\\':
          out.write('\\');
          out.write(c);
          break;
        case '\n':
          out.write("\\n");
          break;
        case '\r':
          out.write("\\r");
          break;
        case '\t':
          out.write("\\t");
          break;
        case '\u2028':
        case '\u2029':
          out.write(String.format("\\u%04x", (int) c));
          break;
        default:
          if (c < 0x20) {
            out.write(String.format("\\u%04x", (int) c));
          } else {
            out.write(c);
          }
          break;
      }
    }
    out.write('"');
  }
}
