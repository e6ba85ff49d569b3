/*
 * Tests FirefoxCommandProcessor through its public calls alone. A sink lambda records each
 * packet's text, a listener records events as short strings, and promise outcomes are recorded in
 * the order they settle. Each test sends requests, feeds JSON replies through processIncomingJson,
 * and checks the three lists, or the thread states in threadToState, which the tests also set
 * directly to start from a given state.
 */
package com.jetbrains.firefox

import com.jetbrains.firefox.FirefoxCommandProcessor.ThreadState
import com.jetbrains.firefox.FirefoxRequest.Method
import com.jetbrains.firefox.rdp.AttachToTabResult
import com.jetbrains.firefox.rdp.Bindings
import com.jetbrains.firefox.rdp.ListTabsResult
import com.jetbrains.firefox.rdp.SetBreakpointResult
import com.jetbrains.firefox.rdp.Source
import com.jetbrains.firefox.rdp.SourcesResult
import com.jetbrains.firefox.rdp.Tab
import com.jetbrains.firefox.rdp.ThreadInterrupted
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.rpc.RequestPromise

class FirefoxCommandProcessorTest {
  private val written = ArrayList<String>()
  private val outcomes = ArrayList<Any?>()
  private val events = ArrayList<String>()
  /**
   * The sink gets the request buffer with no framing, so "written" holds bare JSON; its Boolean
   * result is that of add.
   */
  private val processor = FirefoxCommandProcessor { written.add(it.toString(Charsets.UTF_8)) }

  init {
    processor.addListener(object : FirefoxCommandProcessor.IFirefoxListener {
      override fun tabDetached(actor: String) { events.add("detached " + actor) }

      override fun paused(event: ThreadInterrupted) { events.add("paused " + event.actor) }

      override fun frameUpdated(actor: String, destroyAll: Boolean) { events.add("frames " + destroyAll) }

      override fun scriptAdded(script: Source) { events.add("source " + script.url) }
    })
  }

  private fun receive(json: String) = processor.processIncomingJson(JsonReaderEx(json))

  private fun record(promise: Promise<*>) {
    // A failure is stored as "failed: " plus its message, so successes and failures can be
    // compared in one list.
    promise.onSuccess { outcomes.add(it) }.onError { outcomes.add("failed: " + it.message) }
  }

  private fun send(actor: String, method: Method) = record(processor.send(FirefoxRequest<Any?>(actor, method)))

  // Sends a request that needs thread "t" paused.
  private fun sendFromPaused(actor: String, method: Method) {
    // The promise is named after the enum constant's name, not the protocol name.
    val promise = RequestPromise<Any, Any?>(method.name)
    record(promise)
    processor.doSendFromPaused(FirefoxRequest<Any?>(actor, method), "t", promise)
  }

  /**
   * Matches what FirefoxRequest.finalize writes when there are no params: "to" first, then "type".
   */
  private fun packet(actor: String, type: String) = """{"to":"$actor","type":"$type"}"""

  @Test
  fun greetingResolvesTheInitialPromise() {
    record(processor.addInitialMessageHandler())
    receive("""{"from":"root","applicationType":"browser"}""")
    assertEquals(listOf<Any?>(null), outcomes)
  }

  @Test
  fun eachActorHasOneRequestOutstanding() {
    send("a", Method.SOURCES)
    send("a", Method.LIST_TABS)
    send("b", Method.SOURCES)
    assertEquals(listOf(packet("a", "sources"), packet("b", "sources")), written)
    receive("""{"from":"a","sources":[{"actor":"s1","url":"u"}]}""")
    assertEquals(listOf<Any?>(SourcesResult(listOf(Source("s1", "u")))), outcomes)
    assertEquals(packet("a", "listTabs"), written.last())
  }

  @Test
  fun propertiesBeforeFromArePartOfTheResult() {
    send("root", Method.LIST_TABS)
    receive("""{"tabs":[{"actor":"t1","url":"u","title":"T"}],"selected":0,"from":"root"}""")
    assertEquals(listOf<Any?>(ListTabsResult(listOf(Tab("t1", "u", "T")), 0)), outcomes)
  }

  @Test
  fun repliesComeBackAsTheirResultTypes() {
    send("tab1", Method.ATTACH_TO_TAB)
    receive("""{"from":"tab1","type":"tabAttached","threadActor":"t"}""")
    // Marks "t" as paused so that the requests below are not preceded by an interrupt.
    processor.threadToState["t"] = ThreadState.PAUSED
    sendFromPaused("property1", Method.PROPERTY)
    receive("""{"from":"property1"}""")
    sendFromPaused("env", Method.BINDINGS)
    receive("""{"from":"env","bindings":{"arguments":[],"variables":{"x":{"value":1}}}}""")
    sendFromPaused("env", Method.BINDINGS)
    receive("""{"from":"env","parent":{"type":"object"}}""")
    send("tab1", Method.DETACH)
    receive("""{"from":"tab1","type":"detached"}""")
    val bindings = Bindings(listOf<Any?>(), mapOf("x" to mapOf("value" to 1.0)))
    assertEquals(listOf(AttachToTabResult("t"), null, bindings, null, null), outcomes)
  }

  @Test
  fun errorRepliesFailTheRequestAndTheQueueGoesOn() {
    send("a", Method.SOURCES)
    send("a", Method.RELEASE_MANY)
    receive("""{"from":"a","error":"noSuchActor","message":"gone"}""")
    assertEquals(packet("a", "releaseMany"), written.last())
    receive("""{"from":"a","error":"notReleasable"}""")
    assertEquals(listOf<Any?>("failed: noSuchActor, gone", null), outcomes)
  }

  @Test
  fun eventsReachListenersAndLeaveTheRequestOutstanding() {
    send("t", Method.SOURCES)
    receive("""{"from":"t","type":"newGlobal"}""")
    receive("""{"from":"t","type":"paused","actor":"p1"}""")
    receive("""{"from":"t","type":"newSource","source":{"actor":"s1","url":"u"}}""")
    receive("""{"from":"t","type":"frameUpdate","frames":[],"destroyAll":true}""")
    receive("""{"from":"tab1","type":"tabDetached"}""")
    receive("""{"from":"tab1","type":"tabNavigated"}""")
    assertEquals(listOf("paused p1", "source u", "frames true", "detached tab1"), events)
    assertEquals(ThreadState.PAUSED, processor.threadToState["t"])
    receive("""{"from":"t","sources":[]}""")
    assertEquals(listOf<Any?>(SourcesResult(listOf())), outcomes)
  }

  @Test
  fun pauseNeedingRequestsInterruptAndResumeWhenNoneIsLeft() {
    processor.threadToState["t"] = ThreadState.RUNNING
    sendFromPaused("s", Method.SET_BREAKPOINT)
    sendFromPaused("e", Method.BINDINGS)
    sendFromPaused("e", Method.PROPERTY)
    receive("""{"from":"t","type":"paused","actor":"p1"}""")
    receive("""{"from":"s","actor":"bp1"}""")
    assertEquals(listOf(packet("t", "interrupt"), packet("e", "bindings"), packet("s", "setBreakpoint")), written)
    receive("""{"from":"e"}""")
    receive("""{"from":"e"}""")
    assertEquals(listOf(packet("e", "property"), packet("t", "resume")), written.takeLast(2))
    assertEquals(listOf<Any?>(SetBreakpointResult("bp1", null), null, null), outcomes)
  }

  @Test
  fun failedInterruptFailsTheRequestAndLeavesTheThreadRunning() {
    processor.threadToState["t"] = ThreadState.RUNNING
    sendFromPaused("s", Method.FRAMES)
    receive("""{"from":"t","error":"wrongState"}""")
    assertEquals(listOf<Any?>("failed: wrongState"), outcomes)
    assertEquals(ThreadState.RUNNING, processor.threadToState["t"])
    assertEquals(1, written.size)
  }

  @Test
  fun forcedPauseHoldsTheResumeUntilReleased() {
    processor.threadToState["t"] = ThreadState.RUNNING
    processor.forcedPause = true
    sendFromPaused("t", Method.FRAMES)
    receive("""{"from":"t","type":"paused","actor":"p1"}""")
    receive("""{"from":"t","frames":[]}""")
    assertEquals(packet("t", "frames"), written.last())
    processor.forcedReleaseThread("t")
    assertEquals(packet("t", "resume"), written.last())
  }

  @Test
  fun attachToThreadAndExecuteRunsTheActionOnceAttached() {
    var runs = 0
    processor.attachToThreadAndExecute("t") { runs++ }
    assertEquals(0, runs)
    receive("""{"from":"t","type":"paused","actor":"p0"}""")
    processor.attachToThreadAndExecute("t") { runs++ }
    assertEquals(2, runs)
    assertEquals(listOf(packet("t", "attach")), written)
  }

  @Test
  fun shuttingDownFailsRequests() {
    send("a", Method.SOURCES)
    send("a", Method.SOURCE)
    processor.cancelWaitingRequests()
    processor.threadToState["t"] = ThreadState.PAUSED
    processor.clear()
    send("a", Method.LIST_TABS)
    processor.closed()
    send("b", Method.SOURCES)
    assertEquals(List<Any?>(3) { "failed: Connection closed" }, outcomes)
    assertEquals(listOf(packet("a", "sources"), packet("a", "listTabs")), written)
    assertEquals(ThreadState.RUNNING, processor.threadToState["t"])
  }

  @Test
  fun writeFramesThePacketWithItsByteLength() {
    val channel = EmbeddedChannel()
    FirefoxCommandProcessor.write(Unpooled.copiedBuffer("{\"to\":\"é\"}", Charsets.UTF_8), channel)
    val framed = generateSequence { channel.readOutbound<ByteBuf>() }.joinToString("") { it.toString(Charsets.UTF_8) }
    assertEquals("11:{\"to\":\"é\"}", framed)
  }
}
