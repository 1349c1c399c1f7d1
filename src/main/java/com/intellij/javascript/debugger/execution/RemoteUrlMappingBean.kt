package com.intellij.javascript.debugger.execution

/** One remote URL to local path mapping of a run configuration. */
data class RemoteUrlMappingBean(val localFilePath: String, val remoteUrl: String)
