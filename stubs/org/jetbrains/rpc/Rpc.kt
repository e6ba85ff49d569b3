// Stand-ins for the host IDE platform's RPC support, with only the members that this project calls:
// the host supplies the real ones.
package org.jetbrains.rpc

import io.netty.buffer.ByteBuf
import java.util.logging.Logger
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.Request

object LOG {
  private val logger = Logger.getLogger("org.jetbrains.rpc")

  fun assertTrue(value: Boolean, message: Any? = null): Boolean {
    if (!value) {
      logger.severe("Assertion failed" + (if (message == null) "" else ": " + message))
    }
    return value
  }

  fun error(message: String) = logger.severe(message)

  fun warn(message: String) = logger.warning(message)
}

interface MessageProcessor {
  fun cancelWaitingRequests()

  fun closed()
}

interface RequestCallback<SUCCESS_RESPONSE> {
  fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: Any?)

  fun onError(error: Throwable)

  fun onError(error: String)
}

// A request's promise and its callback in one: the first outcome wins, and a handler added after it
// runs at once.
class RequestPromise<SUCCESS_RESPONSE, RESULT>(val methodName: String?) : Promise<RESULT>, RequestCallback<SUCCESS_RESPONSE> {
  private var outcome: Result<RESULT>? = null
  private val handlers = ArrayList<(Result<RESULT>) -> Unit>()

  override fun onSuccess(handler: (RESULT) -> Unit) = then { it.onSuccess(handler) }

  override fun onError(handler: (Throwable) -> Unit) = then { it.onFailure(handler) }

  private fun then(handler: (Result<RESULT>) -> Unit): Promise<RESULT> {
    val settled = outcome
    if (settled == null) {
      handlers.add(handler)
    }
    else {
      handler(settled)
    }
    return this
  }

  private fun settle(result: Result<RESULT>) {
    if (outcome == null) {
      outcome = result
      handlers.forEach { it(result) }
      handlers.clear()
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: Any?) = settle(Result.success(response as RESULT))

  override fun onError(error: Throwable) = settle(Result.failure(error))

  override fun onError(error: String) = onError(RuntimeException(error))
}

abstract class CommandSenderBase<SUCCESS_RESPONSE> {
  protected abstract fun <RESULT> doSend(message: Request<RESULT>, callback: RequestPromise<SUCCESS_RESPONSE, RESULT>)

  fun <RESULT> send(message: Request<RESULT>): Promise<RESULT> {
    val promise = RequestPromise<SUCCESS_RESPONSE, RESULT>(message.methodName)
    doSend(message, promise)
    return promise
  }
}

open class MessageManagerBase {
  @Volatile
  private var closed = false

  fun closed() {
    closed = true
  }

  protected fun rejectIfClosed(callback: RequestCallback<*>): Boolean {
    if (closed) {
      reject(callback)
    }
    return closed
  }
}

fun reject(callback: RequestCallback<*>) = callback.onError("Connection closed")

fun requestToByteBuf(request: Request<*>): ByteBuf = request.buffer
