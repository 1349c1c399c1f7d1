// Stands in for the host's browser launcher: opens a URL in the browser's program (headless Chromium with a fresh profile), no debugger attached.
package com.intellij.ide.browsers

import com.intellij.openapi.project.Project
import java.nio.file.Files

class BrowserLauncher {
  val processes: MutableList<Process> = mutableListOf()

  fun browse(url: String, browser: WebBrowser?, project: Project? = null) {
    val profile = Files.createTempDirectory("browser").toFile().apply { deleteOnExit() }
    val process = ProcessBuilder(browser!!.path, "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--user-data-dir=$profile", url)
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    processes.add(process)
    Runtime.getRuntime().addShutdownHook(Thread { process.descendants().forEach { it.destroy() }; process.destroy() })
  }

  companion object {
    @JvmStatic val instance: BrowserLauncher = BrowserLauncher()
  }
}
