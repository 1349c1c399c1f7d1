// Stand-in for the host platform's UI-thread coroutine dispatcher: the application's one EDT thread.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

private val edtDispatcher = ApplicationManager.getApplication().edtExecutor.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher
