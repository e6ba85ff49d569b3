/*
 * Turns reply and event packets, already positioned by a JsonReaderEx pull reader, into the result
 * records. Each public reader first collects the packet's remaining properties into one map
 * through readProperties, then takes the entries it needs: strings are cast, and grips, locations
 * and frames stay as plain maps, lists, strings, doubles, booleans or null. readProperties and
 * readValue call each other to read nested objects and arrays to any depth. A missing property
 * gives null, but a property of another JSON type than its cast expects throws ClassCastException.
 */
package com.jetbrains.firefox.rdp

import com.google.gson.stream.JsonToken
import org.jetbrains.io.JsonReaderEx

/**
 * Reads replies and events into their results. Each method takes the property already read, whose
 * value comes next; with null the reader stands at the value to read (an object), or at the end of
 * the packet's object, and then the result is empty.
 */
class FirefoxProtocolReaderImpl {
  fun readListTabsResult(reader: JsonReaderEx, nextName: String?): ListTabsResult {
    val properties = readProperties(reader, nextName)
    // Each entry of "tabs" must be a JSON object, or the cast to Map throws; a tab without "title"
    // still yields a Tab, with a null title.
    val tabs = (properties["tabs"] as List<*>?)?.map { (it as Map<*, *>).let { tab -> Tab(tab["actor"] as String?, tab["url"] as String?, tab["title"] as String?) } }
    // readValue reads every number through nextDouble, so "selected":0 arrives as 0.0 and toInt
    // gives 0.
    return ListTabsResult(tabs, (properties["selected"] as Double?)?.toInt())
  }

  fun readAttachToTabResult(reader: JsonReaderEx, nextName: String?) = AttachToTabResult(readProperties(reader, nextName)["threadActor"] as String?)

  fun readThreadInterrupted(reader: JsonReaderEx, nextName: String?): ThreadInterrupted {
    val properties = readProperties(reader, nextName)
    return ThreadInterrupted(properties["actor"] as String?, properties["why"], properties["frame"])
  }

  fun readSetBreakpointResult(reader: JsonReaderEx, nextName: String?): SetBreakpointResult {
    val properties = readProperties(reader, nextName)
    return SetBreakpointResult(properties["actor"] as String?, properties["actualLocation"])
  }

  /**
   * Every element of "sources" must be an object carrying "actor" and "url"; a missing list gives
   * SourcesResult(null), not an empty list.
   */
  fun readSourcesResult(reader: JsonReaderEx, nextName: String?) = SourcesResult((readProperties(reader, nextName)["sources"] as List<*>?)?.map { source(it as Map<*, *>) })

  /**
   * Here the packet's own properties are the source, as in a newSource event's nested object.
   */
  fun readSource(reader: JsonReaderEx, nextName: String?) = source(readProperties(reader, nextName))

  fun readSourceResult(reader: JsonReaderEx, nextName: String?): SourceResult {
    val properties = readProperties(reader, nextName)
    return SourceResult(properties["source"], properties["contentType"] as String?)
  }

  fun readFramesResult(reader: JsonReaderEx, nextName: String?) = FramesResult(readProperties(reader, nextName)["frames"] as List<*>?)

  fun readPrototypeAndPropertiesResult(reader: JsonReaderEx, nextName: String?): PrototypeAndPropertiesResult {
    val properties = readProperties(reader, nextName)
    return PrototypeAndPropertiesResult(properties["prototype"], properties["ownProperties"])
  }

  fun readPropertyResult(reader: JsonReaderEx, nextName: String?) = PropertyResult(readProperties(reader, nextName)["descriptor"])

  fun readPrototypeResult(reader: JsonReaderEx, nextName: String?) = PrototypeResult(readProperties(reader, nextName)["prototype"])

  fun readBindings(reader: JsonReaderEx, nextName: String?): Bindings {
    val properties = readProperties(reader, nextName)
    return Bindings(properties["arguments"], properties["variables"])
  }

  private fun source(properties: Map<*, *>) = Source(properties["actor"] as String?, properties["url"] as String?)

  /**
   * With a name, the caller has already read that name and the value comes next, so the remaining
   * pairs are read up to the closing brace, which is left for the caller to consume. With null, an
   * object is read whole, or an empty map comes back when the reader already stands at the end.
   */
  private fun readProperties(reader: JsonReaderEx, nextName: String?): Map<*, *> {
    if (nextName == null) {
      return if (reader.hasNext()) readValue(reader) as Map<*, *> else emptyMap<String, Any?>()
    }

    // A name that appears twice keeps its first position in the linked map but takes the later
    // value.
    val properties = linkedMapOf(nextName to readValue(reader))
    while (reader.hasNext()) {
      properties[reader.nextName()] = readValue(reader)
    }
    return properties
  }

  // Reads any JSON value: objects as maps, arrays as lists.
  private fun readValue(reader: JsonReaderEx): Any? {
    return when (reader.peek()) {
      JsonToken.BEGIN_OBJECT -> {
        reader.beginObject()
        // For "{}", nextNameOrNull gives null, readProperties sees END_OBJECT and returns an empty
        // map, and endObject then closes the brace.
        readProperties(reader, reader.nextNameOrNull()).also { reader.endObject() }
      }
      JsonToken.BEGIN_ARRAY -> {
        reader.beginArray()
        val list = ArrayList<Any?>()
        while (reader.hasNext()) {
          list.add(readValue(reader))
        }
        reader.endArray()
        list
      }
      JsonToken.STRING -> reader.nextString()
      JsonToken.BOOLEAN -> reader.nextBoolean()
      JsonToken.NULL -> {
        reader.nextNull()
        null
      }
      else -> reader.nextDouble()
    }
  }
}
