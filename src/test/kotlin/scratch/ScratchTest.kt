package scratch

import com.intellij.util.io.socketConnection.ConnectionStatus
import com.jetbrains.debugger.wip.ChromeLocalVmConnection
import org.junit.Test
import java.io.File

class ScratchTest {
  @Test fun chrome() {
    val dir = kotlin.io.path.createTempDirectory().toFile()
    File(dir, "p.html").writeText("<script>console.log('hi'); document.title='T'</script>")
    val c = ChromeLocalVmConnection("/usr/bin/chromium")
    c.stateChanged { println("STATE ${it.status} ${it.message}") }
    c.open(File(dir, "p.html").toURI().toString())
    var i = 0
    while (c.state.status != ConnectionStatus.CONNECTED && i++ < 100) Thread.sleep(100)
    Thread.sleep(1500)
    println("URL " + c.vm!!.currentUrl)
    println("EVAL " + c.vm!!.evaluateContext!!.evaluate("document.title").blockingGet(5000)!!.value.valueString)
    val t = System.currentTimeMillis()
    c.detachAndClose().blockingGet(20000)
    println("closed in ${System.currentTimeMillis() - t} ms, state ${c.state.status}")
  }
  @Test fun node() {
    val f = File.createTempFile("node", ".js").apply { writeText("console.log(process.pid)\n") }
    val c = ChromeLocalVmConnection()
    c.stateChanged { println("NSTATE ${it.status} ${it.message}") }
    c.openNode(f.path)
    var i = 0
    while (c.state.status != ConnectionStatus.CONNECTED && i++ < 100) Thread.sleep(100)
    println("VM " + c.vm)
    c.detachAndClose().blockingGet(20000)
    println("node closed, state ${c.state.status}")
    val bad = ChromeLocalVmConnection("/nonexistent")
    bad.stateChanged { println("BAD ${it.status} ${it.message}") }
    bad.open("about:blank"); Thread.sleep(1000)
  }
}
