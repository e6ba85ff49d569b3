// A stand-in for the host IDE platform's Promise, with only the members that this project calls: the
// host supplies the real one.
package org.jetbrains.concurrency

interface Promise<T> {
  fun onSuccess(handler: (T) -> Unit): Promise<T>

  fun onError(handler: (Throwable) -> Unit): Promise<T>
}
