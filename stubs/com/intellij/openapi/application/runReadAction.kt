// Stand-in for the host platform's read-action function: a plain call.
package com.intellij.openapi.application

fun <T> runReadAction(action: () -> T): T = action()
