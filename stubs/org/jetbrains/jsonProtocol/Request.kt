// A stand-in for the host IDE platform's Request, with only the members that this project calls: the
// host supplies the real one.
package org.jetbrains.jsonProtocol

import io.netty.buffer.ByteBuf

interface Request<RESULT> {
  val buffer: ByteBuf

  val methodName: String

  fun finalize(id: Int)
}
