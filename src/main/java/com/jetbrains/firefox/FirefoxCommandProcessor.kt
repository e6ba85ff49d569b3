/*
 * Implements the request/response side of the Firefox remote debugging protocol on top of a buffer
 * writer. Outgoing requests pass through FirefoxMessageManager, which keeps one reply-awaiting
 * request per actor and queues later ones. Incoming JSON goes through processIncomingJson and
 * handleResponseOrEvent: a message either completes the actor's pending request, after which the
 * next queued request is written, or it is dispatched to listeners as an event. The maps
 * threadToState, actorToThread and threadsToResume are shared between the two paths, so that a
 * request needing a paused thread first interrupts that thread and the thread is resumed once no
 * such request remains queued.
 */
package com.jetbrains.firefox

import com.intellij.util.EventDispatcher
import com.jetbrains.firefox.rdp.FirefoxProtocolReaderImpl
import com.jetbrains.firefox.rdp.Source
import com.jetbrains.firefox.rdp.ThreadInterrupted
import gnu.trove.THashMap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import java.util.EventListener
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.io.writeIntAsAscii
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.rpc.CommandSenderBase
import org.jetbrains.rpc.LOG
import org.jetbrains.rpc.MessageManagerBase
import org.jetbrains.rpc.MessageProcessor
import org.jetbrains.rpc.RequestCallback
import org.jetbrains.rpc.RequestPromise
import org.jetbrains.rpc.reject
import org.jetbrains.rpc.requestToByteBuf

/**
 * The writer is called with each encoded request, both for first sends and for queued requests
 * released by a reply.
 */
class FirefoxCommandProcessor(private val writer: (buffer: ByteBuf) -> Boolean) : CommandSenderBase<Any>(), MessageProcessor {
  private val messageManager = FirefoxMessageManager()

  /**
   * A thread actor with no entry is treated as not attached, so attachToThreadAndExecute sends an
   * attach request first.
   */
  val threadToState = ConcurrentHashMap<String, ThreadState>()
  /**
   * Maps the actor of a pause-requiring request to its thread actor. It is filled by
   * doSendFromPaused and read when interrupting or resuming that thread.
   */
  val actorToThread = HashMap<String, String>()

  /**
   * Holds threads that this processor paused for a request. They are resumed once no queued
   * pause-requiring request targets them.
   */
  val threadsToResume = HashSet<String>()
  /**
   * While true, releaseThreadIfPossible returns without resuming anything. forcedReleaseThread
   * clears it.
   */
  var forcedPause = false

  private val dispatcher = EventDispatcher.create(IFirefoxListener::class.java)

  var isBreakOnException = false
    private set

  fun addInitialMessageHandler(): Promise<*> {
    val promise = RequestPromise<Any, Any>("initial")
    // A pending INITIAL item for actor root makes the first message from root count as its reply,
    // which resolves the promise with a null result.
    messageManager.actorToCurrentItem.put("root", RequestItem(null, FirefoxRequest.Method.INITIAL, promise))
    return promise
  }

  interface IFirefoxListener : EventListener {
    fun tabDetached(actor: String)

    fun paused(event: ThreadInterrupted)

    fun frameUpdated(actor: String, destroyAll: Boolean)
    fun scriptAdded(script: Source)
  }

  fun addListener(listener: IFirefoxListener) {
    dispatcher.addListener(listener)
  }

  override fun cancelWaitingRequests() {
    messageManager.cancelWaitingRequests()
  }

  override fun closed() {
    messageManager.closed()
  }

  fun attachToThreadAndExecute(thread: String, runnable: () -> Unit) {
    // A known thread must already be paused, so the runnable runs at once. Otherwise it runs only
    // after the attach reply succeeds.
    val state = threadToState.get(thread)
    if (state != null) {
      LOG.assertTrue(state == ThreadState.PAUSED)
      runnable()
      return
    }

    send(FirefoxRequest.attachToThread(thread)).onSuccess { runnable() }
  }

  protected override fun <RESULT> doSend(message: Request<RESULT>, callback: RequestPromise<Any, RESULT>) {
    messageManager.send(message as FirefoxRequest<*>, callback)
  }

  fun <RESULT> doSendFromPaused(message: FirefoxRequest<*>, threadActor: String, callback: RequestPromise<Any, RESULT>) {
    LOG.assertTrue(message.requiresPause())
    // The mapping must exist before sending, because FirefoxMessageManager.send looks up the
    // thread with a non-null assertion.
    actorToThread.put(message.getActor(), threadActor)

    messageManager.send(message, callback)
  }

  fun processIncomingJson(reader: JsonReaderEx) {
    // Dispatch happens as soon as "from" is known, so the rest of the object is parsed by the
    // handler. For example, {"type":"paused","frame":{…},"from":"t1"} reads type, snapshots a
    // sub-reader at "frame" and skips it, then on "from" passes that sub-reader and the name
    // "frame".
    reader.beginObject()

    var actor: String? = null
    var error: String? = null
    var errorDescription: String? = null
    var type: String? = null

    // Sub-reader positioned at the first property that is not one of the four known ones. It lets
    // the handler re-read from there once the actor is known.
    var notActorReader: JsonReaderEx? = null
    // name of the first property that precedes "from"
    var notActorFirstReadProperty: String? = null

    while (reader.hasNext()) {
      val name = reader.nextName()
      when (name) {
        "error" -> error = reader.nextString()
        "from" -> {
          actor = reader.nextString()
          if (notActorReader != null) {
            handleResponseOrEvent(notActorReader, notActorFirstReadProperty, actor, error, errorDescription, type)
            return
          }
        }
        "message" -> errorDescription = reader.nextString()
        "type" -> type = reader.nextString()
        else -> {
          // Once the actor is known, the live reader, positioned at this property's value, is
          // handed over directly.
          if (actor != null) {
            handleResponseOrEvent(reader, name, actor, error, errorDescription, type)
            return
          }

          // Only the first unknown property is captured. Later ones are skipped, because the
          // sub-reader will replay them.
          if (notActorReader == null) {
            notActorFirstReadProperty = name
            notActorReader = reader.subReader()
          }
          reader.skipValue()
        }
      }
    }

    // message must contain "from" per protocol
    handleResponseOrEvent(reader, null, actor!!, error, errorDescription, type)
  }

  private fun handleResponseOrEvent(reader: JsonReaderEx, nextName: String?, actor: String, error: String?, errorDescription: String?, type: String?) {
    // newGlobal messages are dropped before any pending item is touched.
    if ("newGlobal" == type) {
      return
    }

    var item: RequestItem?
    var nextRequest: FirefoxRequest<*>? = null
    // Under the lock, the pending item is taken out and either restored, when the message is an
    // event, or replaced by the next queued item, whose message is detached so it can be written
    // after the callback runs.
    synchronized (messageManager.actorToCurrentItem) {
      item = messageManager.actorToCurrentItem.remove(actor)
      while (true) {
        if (item == null) {
          break
        }

        // A typed message whose type differs from the method's expected response type is an event.
        // A message without a type always matches the pending item.
        if (type != null && type != item.method.uglyProtocolResponseType) {
          // we are waiting for response, but got event - still waiting correct response
          messageManager.actorToCurrentItem.put(actor, item)
          item = null
          break
        }

        val next = item.next
        when {
          next == null -> nextRequest = null
          else -> {
            nextRequest = next.message
            assert(nextRequest != null)
            // Nulling the message marks the item as written and awaiting a reply, so
            // hasPendingRequestRequiringPause no longer counts it.
            next.message = null
            messageManager.actorToCurrentItem.put(actor, next)
          }
        }
        break
      }
    }

    // Either no request was pending for this actor or the type did not match. Events are expected
    // to carry a type.
    if (item == null) {
      // event
      handleEvent(reader, nextName, actor, type!!)
      return
    }

    // The finally block writes the next queued request or tries to resume the thread even on an
    // error callback or an early return.
    try {
      if (error != null) {
        // A notReleasable error on RELEASE_MANY is reported as success with a null result.
        if (item.method == FirefoxRequest.Method.RELEASE_MANY && error == "notReleasable") {
          item.callback.onSuccess(null, null)
        }
        else {
          // The rejection text joins the error and the description, e.g. "noSuchActor, unknown
          // actor".
          item.callback.onError(error + (if (errorDescription == null) "" else ", " + errorDescription))
        }
        return
      }

      val method = item.method
      val result = when (method) {
        FirefoxRequest.Method.ATTACH_TO_THREAD, FirefoxRequest.Method.ATTACH_TO_TAB, FirefoxRequest.Method.INTERRUPT -> {
          // For attach and interrupt, an "exited" reply rejects with EXITED. A "paused" reply
          // records the responding actor as PAUSED before the result is parsed.
          if ("exited" == type) {
            item.callback.onError("EXITED")
            return
          }

          if ("paused" == type) {
            threadToState.put(actor, ThreadState.PAUSED)
          }

          if (method == FirefoxRequest.Method.ATTACH_TO_TAB) READER.readAttachToTabResult(reader, nextName) else READER.readThreadInterrupted(reader, nextName)
        }

        FirefoxRequest.Method.RESUME -> {
          threadToState.put(actor, ThreadState.RUNNING)
          null
        }

        FirefoxRequest.Method.SET_BREAKPOINT -> READER.readSetBreakpointResult(reader, nextName)
        FirefoxRequest.Method.SOURCES -> READER.readSourcesResult(reader, nextName)
        FirefoxRequest.Method.SOURCE -> READER.readSourceResult(reader, nextName)

        FirefoxRequest.Method.FRAMES -> READER.readFramesResult(reader, nextName)
        FirefoxRequest.Method.PROTOTYPE_AND_PROPERTIES -> READER.readPrototypeAndPropertiesResult(reader, nextName)
        // An object with no remaining properties yields a null result.
        FirefoxRequest.Method.PROPERTY -> if (reader.hasNext()) READER.readPropertyResult(reader, nextName) else null
        FirefoxRequest.Method.PROTOTYPE -> if (reader.hasNext()) READER.readPrototypeResult(reader, nextName) else null
        // Properties are skipped until "bindings" is found. If it is absent, the result is null.
        FirefoxRequest.Method.BINDINGS -> {
          var name = nextName
          if (name == null) {
            name = reader.nextNameOrNull()
          }

          var bindings: Any? = null
          while (name != null) {
            if (name == "bindings") {
              bindings = READER.readBindings(reader, null)
              break
            }
            reader.skipValue()
            name = reader.nextNameOrNull()
          }
          bindings
        }

        FirefoxRequest.Method.LIST_TABS -> READER.readListTabsResult(reader, nextName)
        // These methods resolve with null and their payload is not parsed.
        FirefoxRequest.Method.INITIAL, FirefoxRequest.Method.DETACH, FirefoxRequest.Method.DELETE, FirefoxRequest.Method.CLIENT_EVALUATE, FirefoxRequest.Method.THREAD_GRIP, FirefoxRequest.Method.THREAD_GRIPS, FirefoxRequest.Method.RELEASE_MANY -> null
        else -> {
          // Any other method is logged and rejected.
          val rejectError = "Unknown response " + method.getProtocolName() + ", actor " + actor
          LOG.error(rejectError)
          item.callback.onError(rejectError)
          return
        }
      }

      item.callback.onSuccess(result, null)
    }
    finally {
      if (nextRequest != null) {
        writer(requestToByteBuf(nextRequest))
      }
      else {
        releaseThreadIfPossible(actor)
      }
    }
  }

  /**
   * The thread is resumed only when it is marked in threadsToResume and no queued request needing
   * a pause targets it. The resume carries the current isBreakOnException flag, and the thread is
   * then marked RUNNING.
   */
  private fun releaseThreadIfPossible(actor: String) {
    // fast path
    if (forcedPause) {
      return
    }

    val actorThread = actorToThread.get(actor)
    synchronized (threadToState) {
      if (actorThread != null && threadsToResume.contains(actorThread) && !hasPendingRequestRequiringPause(actorThread)) {
        LOG.assertTrue(threadToState.get(actorThread) == ThreadState.PAUSED)
        send(FirefoxRequest.resumeThread(actorThread, isBreakOnException))
        threadToState.put(actorThread, ThreadState.RUNNING)
        threadsToResume.remove(actorThread)
      }
    }
  }

  fun forcedReleaseThread(thread: String) {
    // Clears forcedPause and queues the thread for resume before trying the release.
    forcedPause = false
    threadsToResume.add(thread)
    releaseThreadIfPossible(thread)
  }

  private fun hasPendingRequestRequiringPause(thread: String): Boolean {
    // Only items that still hold a message, meaning queued and not yet written, are counted, and
    // only when their actor maps to the given thread.
    for ((actor, value) in messageManager.actorToCurrentItem.entries) {
      var current: RequestItem? = value
      while (current != null) {
        if (current.message?.requiresPause() == true && actorToThread.get(actor) == thread) {
          return true
        }
        current = current.next
      }
    }
    return false
  }

  private fun handleEvent(reader: JsonReaderEx, nextName: String?, actor: String, type: String) {
    // Events are reported to listeners through the dispatcher's multicaster. Only the types below
    // are handled, and unknown ones are logged.
    val multicaster = dispatcher.multicaster
    when (type) {
      "tabDetached" -> multicaster.tabDetached(actor)
      "paused" -> {
        threadToState.put(actor, ThreadState.PAUSED)
        multicaster.paused(READER.readThreadInterrupted(reader, nextName))
      }
      "frameUpdate" -> {
        var name = nextName
        if (name == null && reader.hasNext()) {
          name = reader.nextName()
        }

        // destroyAll stays false when the property is absent or the object has no remaining
        // properties.
        var destroyAll = false
        if (name != null) {
          while (true) {
            if (name == "destroyAll") {
              destroyAll = reader.nextBoolean()
              break
            }
            reader.skipValue()
            name = reader.nextNameOrNull() ?: break
          }
        }
        multicaster.frameUpdated(actor, destroyAll)
      }
      "newSource" -> {
        var name = nextName
        // At least one property is expected after "type" and "from". Scanning stops at "source" or
        // at the end of the object.
        if (name == null) {
          name = reader.nextName()
        }
        while (true) {
          if (name == "source") {
            multicaster.scriptAdded(READER.readSource(reader, null))
            break
          }
          reader.skipValue()
          name = reader.nextNameOrNull() ?: break
        }
      }
      "tabNavigated", "tabListChanged" -> {
        // ignore
      }
      else -> LOG.warn("Unhandled event " + actor + ':' + type)
    }
  }

  fun clear() {
    // Pending items are rejected and dropped. Known threads keep their entries but are all marked
    // RUNNING.
    messageManager.clear()
    for (key in threadToState.keys) {
      threadToState.put(key, ThreadState.RUNNING)
    }
  }

  /**
   * Forms a singly linked queue per actor. The head is the written request awaiting a reply, with
   * a null message; each later item keeps its message until the reply before it arrives.
   */
  private class RequestItem(var message: FirefoxRequest<*>?, val method: FirefoxRequest.Method, val callback: RequestCallback<Any>) {
    var next: RequestItem? = null
  }

  private inner class FirefoxMessageManager : MessageManagerBase() {
    val actorToCurrentItem = THashMap<String, RequestItem>()

    fun send(message: FirefoxRequest<*>, callback: RequestCallback<Any>) {
      if (rejectIfClosed(callback)) {
        return
      }

      val actor = message.getActor()

      // A pause-requiring request for a RUNNING thread first sends an interrupt and is re-sent on
      // success, when the thread is PAUSED and the request takes the normal path. A request for an
      // already paused thread goes straight on.
      if (message.requiresPause()) {
        val thread = actorToThread.get(actor)!!
        val shouldSend = synchronized (threadToState) {
          val state = threadToState.get(thread)
          if (state != ThreadState.RUNNING) {
            LOG.assertTrue(state == ThreadState.PAUSED, state)
            return@synchronized false
          }

          send(FirefoxRequest.interrupt(thread)).onSuccess {
            // the thread is paused now, so the request can be sent
            send(message, callback)
          }.onError {
            // If the interrupt fails, the thread is restored to RUNNING, dropped from the resume
            // set, and the original callback is rejected.
            synchronized (threadToState) {
              threadsToResume.remove(thread)
              threadToState.put(thread, ThreadState.RUNNING)
            }

            callback.onError(it)
          }

          // The thread is marked PAUSED before the interrupt reply arrives, so another request for
          // the same thread does not send a second interrupt.
          threadToState.put(thread, ThreadState.PAUSED)
          threadsToResume.add(thread)
          true
        }

        if (shouldSend) {
          return
        }
      }

      message.finalize(-1)
      synchronized (actorToCurrentItem) {
        val item = actorToCurrentItem.get(actor)
        // With no pending item, the request becomes the head and is written now. Otherwise it is
        // appended and written later, e.g. with A written and B and C queued, A's reply writes B
        // and B's reply writes C.
        if (item == null) {
          actorToCurrentItem.put(actor, RequestItem(null, message.method, callback))
        }
        else {
          var prev = item
          while (prev!!.next != null) {
            prev = prev.next
          }
          prev.next = RequestItem(message, message.method, callback)
          return
        }
      }

      writer(requestToByteBuf(message))
    }

    fun clear() {
      // Holds the lock across cancel and clear, so no reply can take an item in between.
      synchronized (actorToCurrentItem) {
        cancelWaitingRequests()
        actorToCurrentItem.clear()
      }
    }

    fun cancelWaitingRequests() {
      synchronized (actorToCurrentItem) {
        // Every item, including queued ones, is rejected, and its message is nulled so it is never
        // written.
        for (item in actorToCurrentItem.values) {
          var current = item
          while (true) {
            current.message = null

            reject(current.callback)

            current = current.next ?: break
          }
        }
      }
    }
  }

  enum class ThreadState {
    PAUSED,
    RUNNING
  }

  companion object {
    private val READER = FirefoxProtocolReaderImpl()

    fun write(contentBuffer: ByteBuf, channel: Channel): ChannelFuture {
      // Frames a packet as ASCII decimal length, a colon, then the content, e.g. a 42-byte body
      // becomes "42:" followed by the body. The prefix is written unflushed and goes out with the
      // content flush.
      val lengthBuffer = channel.alloc().ioBuffer(8)
      val length = contentBuffer.readableBytes()
      writeIntAsAscii(length, lengthBuffer)
      lengthBuffer.writeByte(':'.code)
      channel.write(lengthBuffer)
      return channel.writeAndFlush(contentBuffer)
    }
  }
}
