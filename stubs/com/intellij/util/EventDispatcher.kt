// A stand-in for the host IDE platform's EventDispatcher, with only the members that this project
// calls: the host supplies the real one.
package com.intellij.util

import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  // One proxy that calls every added listener in turn.
  val multicaster: T = listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, arguments ->
    for (listener in listeners) {
      method.invoke(listener, *(arguments ?: emptyArray()))
    }
    null
  })

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  companion object {
    fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
