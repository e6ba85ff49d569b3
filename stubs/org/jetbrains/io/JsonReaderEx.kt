// A stand-in for the host IDE platform's JsonReaderEx and writeIntAsAscii, with only the members that
// this project calls: the host supplies the real ones.
package org.jetbrains.io

import com.google.gson.stream.JsonToken
import io.netty.buffer.ByteBuf

// A pull reader over JSON text. Commas and colons are passed over like white space: the brackets and
// the scopes carry the structure. A scope is '{' for an object that awaits a name, ':' for one that
// awaits a value, and '[' for an array.
class JsonReaderEx private constructor(private val input: CharSequence, private var position: Int, private val scopes: ArrayList<Char>) {
  constructor(input: CharSequence) : this(input, 0, ArrayList())

  // A second reader that goes on from this one's position; both stay usable.
  fun subReader() = JsonReaderEx(input, position, ArrayList(scopes))

  fun peek(): JsonToken {
    while (position < input.length && (input[position].isWhitespace() || input[position] == ',' || input[position] == ':')) {
      position++
    }
    if (position == input.length) {
      return JsonToken.END_DOCUMENT
    }
    return when (input[position]) {
      '{' -> JsonToken.BEGIN_OBJECT
      '}' -> JsonToken.END_OBJECT
      '[' -> JsonToken.BEGIN_ARRAY
      ']' -> JsonToken.END_ARRAY
      '"' -> if (scopes.lastOrNull() == '{') JsonToken.NAME else JsonToken.STRING
      't', 'f' -> JsonToken.BOOLEAN
      'n' -> JsonToken.NULL
      else -> JsonToken.NUMBER
    }
  }

  fun hasNext() = peek() !in setOf(JsonToken.END_OBJECT, JsonToken.END_ARRAY, JsonToken.END_DOCUMENT)

  fun beginObject(): JsonReaderEx {
    open(JsonToken.BEGIN_OBJECT, '{')
    return this
  }

  fun endObject() = close(JsonToken.END_OBJECT)

  fun beginArray() = open(JsonToken.BEGIN_ARRAY, '[')

  fun endArray() = close(JsonToken.END_ARRAY)

  fun nextName(): String {
    expect(JsonToken.NAME)
    val name = readString()
    scopes[scopes.size - 1] = ':'
    return name
  }

  fun nextNameOrNull() = if (peek() == JsonToken.NAME) nextName() else null

  fun nextString(): String {
    expect(JsonToken.STRING)
    return readString().also { valueRead() }
  }

  fun nextBoolean(): Boolean {
    expect(JsonToken.BOOLEAN)
    val value = input[position] == 't'
    position += if (value) 4 else 5
    valueRead()
    return value
  }

  fun nextNull() {
    expect(JsonToken.NULL)
    position += 4
    valueRead()
  }

  fun nextDouble(): Double {
    expect(JsonToken.NUMBER)
    val start = position
    while (position < input.length && input[position] in "+-.eE0123456789") {
      position++
    }
    valueRead()
    return input.substring(start, position).toDouble()
  }

  fun skipValue() {
    when (peek()) {
      JsonToken.BEGIN_OBJECT -> {
        beginObject()
        while (hasNext()) {
          nextName()
          skipValue()
        }
        endObject()
      }
      JsonToken.BEGIN_ARRAY -> {
        beginArray()
        while (hasNext()) {
          skipValue()
        }
        endArray()
      }
      JsonToken.STRING -> nextString()
      JsonToken.BOOLEAN -> nextBoolean()
      JsonToken.NULL -> nextNull()
      else -> nextDouble()
    }
  }

  private fun expect(token: JsonToken) {
    val actual = peek()
    if (actual != token) {
      throw IllegalStateException("Expected " + token + " but was " + actual + " at " + position)
    }
  }

  private fun open(token: JsonToken, scope: Char) {
    expect(token)
    position++
    scopes.add(scope)
  }

  private fun close(token: JsonToken) {
    expect(token)
    position++
    scopes.removeAt(scopes.size - 1)
    valueRead()
  }

  // After a value in an object, the object awaits its next name.
  private fun valueRead() {
    if (scopes.lastOrNull() == ':') {
      scopes[scopes.size - 1] = '{'
    }
  }

  private fun readString(): String {
    val result = StringBuilder()
    position++
    while (true) {
      val c = input[position++]
      when (c) {
        '"' -> return result.toString()
        '\\' -> {
          val escaped = input[position++]
          when (escaped) {
            'u' -> {
              result.append(input.substring(position, position + 4).toInt(16).toChar())
              position += 4
            }
            'b' -> result.append('\b')
            'f' -> result.append('\u000c')
            'n' -> result.append('\n')
            'r' -> result.append('\r')
            't' -> result.append('\t')
            else -> result.append(escaped)
          }
        }
        else -> result.append(c)
      }
    }
  }
}

// Writes the decimal digits of the value as ASCII.
fun writeIntAsAscii(value: Int, buffer: ByteBuf) {
  buffer.writeCharSequence(value.toString(), Charsets.US_ASCII)
}
