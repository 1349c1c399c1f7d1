// Stand-in for the WIP client's command processor: sends a protocol request, the promise gets its result.
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.protocol.WipRequest

abstract class WipCommandProcessor {
  abstract fun <T> send(request: WipRequest<T>): Promise<T>
}
