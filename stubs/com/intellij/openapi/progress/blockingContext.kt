// Stand-in for the host platform's blocking-context marker: runs the action in place.
package com.intellij.openapi.progress

fun <T> blockingContext(action: () -> T): T = action()
