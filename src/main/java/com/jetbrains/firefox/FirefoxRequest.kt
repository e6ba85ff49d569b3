package com.jetbrains.firefox

import com.google.gson.Gson
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import org.jetbrains.jsonProtocol.Request

/**
 * A request of Firefox's remote debugging protocol: the packet {"to": actor, "type": method, ...params}.
 */
class FirefoxRequest<RESULT>(private val actor: String, val method: Method, private val params: Map<String, Any> = emptyMap()) : Request<RESULT> {
  /**
   * Filled only by finalize; until then it holds no bytes.
   */
  override val buffer: ByteBuf = Unpooled.buffer()

  override val methodName: String
    get() = method.getProtocolName()

  fun getActor() = actor

  fun requiresPause() = method.requiresPause

  // Ids are not part of the protocol, so the id is not written.
  override fun finalize(id: Int) {
    // A linked map keeps "to" and "type" first in the JSON text. A param named "to" or "type"
    // replaces that value but keeps its place.
    val packet = linkedMapOf<String, Any>("to" to actor, "type" to method.getProtocolName())
    packet.putAll(params)
    buffer.writeCharSequence(GSON.toJson(packet), Charsets.UTF_8)
  }

  /**
   * [uglyProtocolResponseType] is the "type" that the reply carries, or null for a reply without one;
   * [requiresPause] is true for what the server answers only while the thread is paused.
   */
  enum class Method(val uglyProtocolResponseType: String? = null, val requiresPause: Boolean = false) {
    INITIAL,
    LIST_TABS,
    ATTACH_TO_TAB("tabAttached"),
    ATTACH_TO_THREAD("paused"),
    INTERRUPT("paused"),
    RESUME("resumed"),
    CLIENT_EVALUATE("resumed"),
    DETACH("detached"),
    SET_BREAKPOINT(requiresPause = true),
    FRAMES(requiresPause = true),
    PROTOTYPE_AND_PROPERTIES(requiresPause = true),
    PROPERTY(requiresPause = true),
    PROTOTYPE(requiresPause = true),
    BINDINGS(requiresPause = true),
    SOURCES,
    SOURCE,
    DELETE,
    THREAD_GRIP,
    THREAD_GRIPS,
    RELEASE_MANY;

    // The name in lowerCamel ("listTabs"), but "attach" for both attach methods.
    fun getProtocolName(): String {
      // ATTACH_TO_TAB and ATTACH_TO_THREAD both send "attach"; the actor tells them apart.
      if (name.startsWith("ATTACH_TO_")) {
        return "attach"
      }
      val words = name.lowercase().split('_')
      // PROTOTYPE_AND_PROPERTIES gives "prototypeAndProperties", and RELEASE_MANY gives
      // "releaseMany".
      return words[0] + words.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
    }
  }

  companion object {
    private val GSON = Gson()

    fun attachToThread(thread: String) = FirefoxRequest<Any?>(thread, Method.ATTACH_TO_THREAD)

    fun interrupt(thread: String) = FirefoxRequest<Any?>(thread, Method.INTERRUPT)

    /**
     * With false, the packet has no "pauseOnExceptions" property at all.
     */
    fun resumeThread(thread: String, pauseOnExceptions: Boolean) = FirefoxRequest<Any?>(thread, Method.RESUME, if (pauseOnExceptions) mapOf("pauseOnExceptions" to true) else emptyMap())
  }
}
