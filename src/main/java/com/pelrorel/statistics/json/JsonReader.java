package com.pelrorel.statistics.json;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads a JSON-encoded value as a stream of tokens, as {@link JsonWriter}
 * writes it. Malformed or truncated input ends in an {@link IOException}.
 */
public class JsonReader implements Closeable {

  private final Reader in;
  private final char[] buffer = new char[1024];
  private int pos = 0;
  private int limit = 0;
  private final ArrayList<JsonScope> stack = new ArrayList<JsonScope>();

  /** The token already peeked at, or null. */
  private JsonToken token;

  public JsonReader(Reader in) {
    if (in == null) {
      throw new NullPointerException("in == null");
    }
    this.in = in;
    stack.add(JsonScope.EMPTY_DOCUMENT);
  }

  public void beginArray() throws IOException {
    expect(JsonToken.BEGIN_ARRAY);
    stack.add(JsonScope.EMPTY_ARRAY);
  }

  public void endArray() throws IOException {
    expect(JsonToken.END_ARRAY);
    stack.remove(stack.size() - 1);
  }

  public void beginObject() throws IOException {
    expect(JsonToken.BEGIN_OBJECT);
    stack.add(JsonScope.EMPTY_OBJECT);
  }

  public void endObject() throws IOException {
    expect(JsonToken.END_OBJECT);
    stack.remove(stack.size() - 1);
  }

  /** Returns true if the current array or object has another element. */
  public boolean hasNext() throws IOException {
    JsonToken next = peek();
    return next != JsonToken.END_OBJECT && next != JsonToken.END_ARRAY
        && next != JsonToken.END_DOCUMENT;
  }

  public String nextName() throws IOException {
    expect(JsonToken.NAME);
    return readQuoted();
  }

  public String nextString() throws IOException {
    expect(JsonToken.STRING);
    return readQuoted();
  }

  public long nextLong() throws IOException {
    expect(JsonToken.NUMBER);
    String literal = readLiteral();
    try {
      return Long.parseLong(literal);
    } catch (NumberFormatException e) {
      throw syntaxError("Expected a long but was " + literal);
    }
  }

  public void close() throws IOException {
    token = null;
    stack.clear();
    stack.add(JsonScope.CLOSED);
    in.close();
  }

  private void expect(JsonToken expected) throws IOException {
    if (peek() != expected) {
      throw syntaxError("Expected " + expected + " but was " + token);
    }
    token = null;
  }

  /** Consumes the separators before the next token and tells what it is. */
  private JsonToken peek() throws IOException {
    if (token != null) {
      return token;
    }
    JsonScope scope = stack.get(stack.size() - 1);
    int c;
    switch (scope) {
      case EMPTY_ARRAY:
      case NONEMPTY_ARRAY:
        stack.set(stack.size() - 1, JsonScope.NONEMPTY_ARRAY);
        c = nextNonWhitespace();
        if (c == ']') {
          return token = JsonToken.END_ARRAY;
        }
        if (scope == JsonScope.NONEMPTY_ARRAY) {
          if (c != ',') {
            throw syntaxError("Unterminated array");
          }
          c = nextNonWhitespace();
        }
        break;
      case EMPTY_OBJECT:
      case NONEMPTY_OBJECT:
        stack.set(stack.size() - 1, JsonScope.DANGLING_NAME);
        c = nextNonWhitespace();
        if (c == '}') {
          return token = JsonToken.END_OBJECT;
        }
        if (scope == JsonScope.NONEMPTY_OBJECT) {
          if (c != ',') {
            throw syntaxError("Unterminated object");
          }
          c = nextNonWhitespace();
        }
        if (c != '"') {
          throw syntaxError("Expected name");
        }
        return token = JsonToken.NAME;
      case DANGLING_NAME:
        stack.set(stack.size() - 1, JsonScope.NONEMPTY_OBJECT);
        if (nextNonWhitespace() != ':') {
          throw syntaxError("Expected ':'");
        }
        c = nextNonWhitespace();
        break;
      case EMPTY_DOCUMENT:
        stack.set(stack.size() - 1, JsonScope.NONEMPTY_DOCUMENT);
        c = nextNonWhitespace();
        break;
      case NONEMPTY_DOCUMENT:
        do {
          c = read();
        } while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
        if (c == -1) {
          return token = JsonToken.END_DOCUMENT;
        }
        throw syntaxError("Expected end of document");
      default:
        throw new IllegalStateException("JsonReader is closed");
    }
    switch (c) {
      case '{':
        return token = JsonToken.BEGIN_OBJECT;
      case '[':
        return token = JsonToken.BEGIN_ARRAY;
      case '"':
        return token = JsonToken.STRING;
      case 't':
      case 'f':
        pos--;
        return token = JsonToken.BOOLEAN;
      case 'n':
        pos--;
        return token = JsonToken.NULL;
      default:
        pos--;
        return token = JsonToken.NUMBER;
    }
  }

  private int read() throws IOException {
    if (pos == limit) {
      pos = 0;
      limit = in.read(buffer, 0, buffer.length);
      if (limit <= 0) {
        limit = 0;
        return -1;
      }
    }
    return buffer[pos++];
  }

  private int nextNonWhitespace() throws IOException {
    int c;
    do {
      c = read();
    } while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    if (c == -1) {
      throw new EOFException("End of input");
    }
    return c;
  }

  /** Reads a string whose opening quote is consumed, unescaping it. */
  private String readQuoted() throws IOException {
    StringBuilder builder = new StringBuilder();
    while (true) {
      int c = read();
      if (c == -1) {
        throw new EOFException("Unterminated string");
      } else if (c == '"') {
        return builder.toString();
      } else if (c != '\\') {
        builder.append((char) c);
        continue;
      }
      c = read();
      switch (c) {
        case 'n':
          builder.append('\n');
          break;
        case 'r':
          builder.append('\r');
          break;
        case 't':
          builder.append('\t');
          break;
        case 'b':
          builder.append('\b');
          break;
        case 'f':
          builder.append('\f');
          break;
        case 'u':
          char[] hex = new char[4];
          for (int i = 0; i < 4; i++) {
            int h = read();
            if (Character.digit(h, 16) == -1) {
              throw syntaxError("Malformed \\u escape");
            }
            hex[i] = (char) h;
          }
          builder.append((char) Integer.parseInt(new String(hex), 16));
          break;
        case '"':
        case '\\':
        case '/':
          builder.append((char) c);
          break;
        default:
          throw syntaxError("Invalid escape sequence");
      }
    }
  }

  /** Reads an unquoted value up to the next delimiter. */
  private String readLiteral() throws IOException {
    StringBuilder builder = new StringBuilder();
    while (true) {
      int c = read();
      switch (c) {
        case -1:
          return builder.toString();
        case ',':
        case ']':
        case '}':
        case ':':
        case ' ':
        case '\t':
        case '\n':
        case '\r':
          pos--;
          return builder.toString();
        default:
          builder.append((char) c);
      }
    }
  }

  private IOException syntaxError(String message) {
    return new IOException(message + " at character " + pos);
  }
}
