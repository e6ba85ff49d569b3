/*
 * Runs a scripted session against FirefoxCommandProcessor with no real connection. Each outgoing
 * packet goes through the processor's sink, is framed onto an in-memory channel and printed, and
 * hand-written server replies are fed back through processIncomingJson. Listeners print the
 * events. The steps follow the protocol's order: the greeting, listing tabs, attaching to a tab
 * and then to its thread, resuming, and a breakpoint that needs the thread paused.
 */
package com.jetbrains.firefox

import com.jetbrains.firefox.FirefoxRequest.Method
import com.jetbrains.firefox.rdp.AttachToTabResult
import com.jetbrains.firefox.rdp.ListTabsResult
import com.jetbrains.firefox.rdp.SetBreakpointResult
import com.jetbrains.firefox.rdp.Source
import com.jetbrains.firefox.rdp.ThreadInterrupted
import io.netty.buffer.ByteBuf
import io.netty.channel.embedded.EmbeddedChannel
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.rpc.RequestPromise

// The host's part, in short: the processor's packets are framed onto a channel and printed, and the
// replies of a Firefox server are fed back to it.
fun main() {
  // An embedded channel keeps written messages in its outbound queue, so they can be read back
  // here without a network.
  val channel = EmbeddedChannel()
  // The sink gets each request's buffer. It frames that buffer onto the channel, then drains and
  // joins every outbound piece, since framing may write more than one buffer, and releases each
  // piece after reading it.
  val processor = FirefoxCommandProcessor { buffer ->
    FirefoxCommandProcessor.write(buffer, channel)
    val packet = StringBuilder()
    while (true) {
      val part = channel.readOutbound<ByteBuf>() ?: break
      packet.append(part.toString(Charsets.UTF_8))
      part.release()
    }
    println("-> " + packet)
    true
  }
  processor.addListener(object : FirefoxCommandProcessor.IFirefoxListener {
    override fun tabDetached(actor: String) = println("tab detached: " + actor)

    override fun paused(event: ThreadInterrupted) = println("paused: " + event)

    override fun frameUpdated(actor: String, destroyAll: Boolean) = println("frames updated: " + actor)

    override fun scriptAdded(script: Source) = println("new source: " + script)
  })

  fun receive(json: String) {
    println("<- " + json)
    processor.processIncomingJson(JsonReaderEx(json))
  }

  // The handler must be in place before the greeting at 247 arrives, or nothing is waiting for it.
  processor.addInitialMessageHandler().onSuccess { println("connected") }
  receive("""{"from":"root","applicationType":"browser","traits":{}}""")

  processor.send(FirefoxRequest<ListTabsResult>("root", Method.LIST_TABS)).onSuccess { println("tabs: " + it) }
  receive("""{"from":"root","selected":0,"tabs":[{"actor":"tab1","url":"https://example.org/","title":"Example"},{"actor":"tab2","url":"about:blank","title":"New Tab"}]}""")

  processor.send(FirefoxRequest<AttachToTabResult>("tab1", Method.ATTACH_TO_TAB)).onSuccess { println("attached to the tab: " + it) }
  receive("""{"from":"tab1","type":"tabAttached","threadActor":"thread1"}""")

  // The action runs only once thread1's "paused" reply at 256 has been received.
  processor.attachToThreadAndExecute("thread1") { println("attached to thread1") }
  receive("""{"from":"thread1","type":"paused","actor":"pause1","why":{"type":"attached"}}""")

  processor.send(FirefoxRequest.resumeThread("thread1", false)).onSuccess { println("thread1 runs") }
  receive("""{"from":"thread1","type":"resumed"}""")

  // A breakpoint needs a paused thread: the processor interrupts thread1, sets it, then resumes it.
  val breakpoint = RequestPromise<Any, SetBreakpointResult>("setBreakpoint")
  breakpoint.onSuccess { println("breakpoint: " + it) }
  val location = mapOf("url" to "https://example.org/app.js", "line" to 3)
  // The promise is built by hand because doSendFromPaused takes the callback instead of returning
  // one. The three replies that follow answer, in turn, the interrupt, the setBreakpoint and the
  // resume that the processor sends.
  processor.doSendFromPaused(FirefoxRequest<SetBreakpointResult>("thread1", Method.SET_BREAKPOINT, mapOf("location" to location)), "thread1", breakpoint)
  receive("""{"from":"thread1","type":"paused","actor":"pause2","why":{"type":"interrupted"}}""")
  receive("""{"from":"thread1","actor":"breakpoint1","actualLocation":{"url":"https://example.org/app.js","line":3}}""")
  receive("""{"from":"thread1","type":"resumed"}""")

  // A newSource event with no request waiting for it; the listener's scriptAdded prints the
  // source.
  receive("""{"from":"thread1","type":"newSource","source":{"actor":"source1","url":"https://example.org/app.js"}}""")
}
