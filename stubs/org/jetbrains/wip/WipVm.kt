// Stand-in for the WIP client's VM: knows the workers attached to it.
package org.jetbrains.wip

import org.jetbrains.debugger.Vm
import java.util.concurrent.ConcurrentHashMap

open class WipVm : Vm {
  val workerIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

  fun hasWorker(workerId: String?): Boolean = workerId != null && workerId in workerIds
}
