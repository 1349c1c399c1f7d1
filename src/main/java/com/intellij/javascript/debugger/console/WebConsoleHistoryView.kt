/*
 * Shows debugger console output as an HTML page in an embedded browser panel: each printable
 * entity becomes a property map that is sent to page-side JavaScript functions by name. Every
 * printable is cached under an integer id, and the page sends those ids back through JSBridgeImpl
 * to navigate, expand trees, highlight DOM nodes or fetch icons. Page-side JavaScript calls go
 * through callJS, which queues them while runInBatch is running and sends them together
 * afterwards. CSS built from the IDE color scheme, font and filter settings is injected into the
 * page and rebuilt when the scheme, look and feel or filters change.
 */
package com.intellij.javascript.debugger.console

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.impl.DelegateColorScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.AppUIUtil
import com.intellij.ui.DeferredIcon
import com.intellij.ui.JBColor
import com.intellij.xdebugger.impl.ui.tree.nodes.MessageTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import java.awt.Component
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.event.TreeModelListener
import kotlin.coroutines.suspendCoroutine

class WebConsoleHistoryView(private val project: Project,
                            private val settings: WebConsoleViewSettings,
                            private val htmlPanel: ConsoleHtmlPanel)
  : Disposable, MessagePrinter, HistoryViewNavigator {

  /**
   * Maps printables to the integer ids sent to the page; the bridge and getCachedIcon look
   * entities up by those ids.
   */
  private val systemMessageCache = PrintableEntityCache()
  private val jsBridge = JSBridgeImpl(this)
  /**
   * Number of registered console content types when the stylesheet was last built, so updateStyles
   * can skip unchanged rebuilds.
   */
  private var stylesRegistered = 0
  /**
   * Wraps the global scheme; on a scheme change only its delegate is swapped, so the same object
   * stays in use.
   */
  private val colorScheme: DelegateColorScheme
  /**
   * Changed both from the IDE side (setStickToEnd) and from the page
   * (JSBridgeImpl.updateStickToEnd).
   */
  private var stickToEnd = true

  /**
   * True only while runInBatch runs its block; callJS reads it to decide between queueing and
   * sending.
   */
  @Volatile
  private var batchRequests = false
  /**
   * Queued method name and argument pairs, flushed and cleared at the end of runInBatch.
   */
  private val batch = mutableListOf<Pair<String, Array<out Any?>>>()

  init {
    // The panel becomes a child disposable, so it is disposed together with this view.
    Disposer.register(this, htmlPanel)
    htmlPanel.load(ResourcesStaticServer.mainUrl)

    colorScheme = ConsoleViewUtil.updateConsoleColorScheme(EditorColorsManager.getInstance().globalScheme)
    if (UISettings.getInstance().presentationMode) {
      colorScheme.editorFontSize = UISettingsUtils.getInstance().presentationModeFontSize.toInt()
    }
    htmlPanel.background = colorScheme.defaultBackground
    // The bridge is set first, and attachStyles must run before updateStyles because updateStyles
    // writes into window._styles, which attachStyles creates.
    htmlPanel.onInit {
      htmlPanel.setBridge(jsBridge)
      attachStyles()
      updateStyles()
      callJS("setMaxRenderedCount", Registry.get("js.debugger.webconsole.maxRenderedCount").asInteger())

      log.info("WebConsole page initialization complete")
    }

    // The connection closes with the panel, and the application-level connection below is parented
    // to it, so both subscriptions end together.
    val connection = project.messageBus.connect(htmlPanel)
    connection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener { scheme ->
      runWhenPageReady {
        // A null scheme keeps the current delegate, but the stylesheet is still rebuilt by force.
        if (scheme != null) {
          colorScheme.delegate = scheme
          htmlPanel.background = colorScheme.defaultBackground
        }
        updateStyles(forceUpdate = true)
      }
    })

    ApplicationManager.getApplication().messageBus.connect(connection).subscribe(LafManagerListener.TOPIC, LafManagerListener {
      runWhenPageReady {
        updateLafStyles()
      }
    })
  }

  val component: Component
    get() = htmlPanel.component

  fun openDevtools() {
    htmlPanel.openDevtools()
  }

  fun updateFromFilterSettingsUI(filterForm: WebConsoleFilterForm) {
    settings.showErrors = filterForm.isShowErrors
    settings.showWarnings = filterForm.isShowWarnings
    settings.showInfo = filterForm.isShowInfo
    settings.showLog = filterForm.isShowLog
    settings.showDebug = filterForm.isShowDebug
    settings.showNetwork = filterForm.isShowNetwork
    runWhenPageReady {
      updateStyles(forceUpdate = true)
    }
  }

  fun resetAllFilters() {
    settings.showErrors = true
    settings.showWarnings = true
    settings.showInfo = true
    settings.showLog = true
    // Debug messages are the one category hidden after a reset.
    settings.showDebug = false
    settings.showNetwork = true
    runWhenPageReady {
      updateStyles(forceUpdate = true)
    }
  }

  private fun attachStyles() {
    // Creates a link element for the look-and-feel stylesheet and an empty style element;
    // updateLafStyles later changes only that link's href.
    val lafCss = if (JBColor.isBright()) "light.css" else "darcula.css"
    htmlPanel.executeScript("""window._lafStyle = document.createElement("link");
window._lafStyle.rel = 'stylesheet';
window._lafStyle.type = 'text/css';
window._lafStyle.href = '$lafCss';
document.getElementsByTagName('head')[0].appendChild(window._lafStyle)""")
    htmlPanel.executeScript("""window._styles = document.createElement('style');
window._styles.type = 'text/css';
document.getElementsByTagName('head')[0].appendChild(window._styles);""")
  }

  private fun updateStyles(forceUpdate: Boolean = false) {
    val size = ConsoleViewContentType.getRegisteredTypes().size
    // If 12 content types were registered at the last build and there are still 12, nothing
    // happens; a 13th type, or forceUpdate, rebuilds the sheet.
    if (this.stylesRegistered == size && !forceUpdate) return
    val fontMetrics = component.getFontMetrics(consoleFont)
    val styleSheetContent = convertIDEStylesToCss("message-wrapper", colorScheme, fontMetrics, settings)
    // The CSS is placed inside a JavaScript template literal, replacing the whole style element's
    // content.
    htmlPanel.executeScript("window._styles.innerHTML = `$styleSheetContent`;")
    htmlPanel.executeScript("updateIcons();")
    stylesRegistered = size
  }

  private val consoleFont: Font
    get() {
      val schemeFont = colorScheme.getFont(EditorFontType.CONSOLE_PLAIN)
      // The scheme's console size is divided by the default font scale, e.g. 26 at scale 2.0 gives
      // a 13-point font for measuring.
      return Font(schemeFont.fontName, schemeFont.style, Math.round(colorScheme.consoleFontSize / UISettings.getDefFontScale()))
    }

  private fun updateLafStyles() {
    val lafCss = if (JBColor.isBright()) "light.css" else "darcula.css"
    htmlPanel.executeScript("window._lafStyle.href = '$lafCss';")
  }

  override fun isStickToEnd() = stickToEnd

  override fun setStickToEnd(state: Boolean) {
    stickToEnd = state
    runWhenPageReady {
      callJS("setStickToEnd", state)
    }
  }

  /**
   * The page is cleared only once it is ready, while the id cache is emptied at once.
   */
  override fun clear() {
    runWhenPageReady {
      callJS("clear")
    }
    systemMessageCache.clear()
  }

  override fun print(tokens: List<PrintableEntity>) {
    // Printing does not wait for page readiness; it goes through callJS, so inside runInBatch
    // these calls are queued.
    tokens.map { prepareJSProps(it) }.forEach { callJS("print", it) }
  }

  override fun print(token: PrintableEntity) {
    callJS("print", prepareJSProps(token))
  }

  private fun prepareJSProps(printable: PrintableEntity): MutableMap<String, Any> {
    // A DeferredEntity yields a ready placeholder plus a flag saying a real value will arrive
    // later; other entities are used as they are.
    val (readyPrintable, deferred) = if (printable is DeferredEntity) printable.get() else printable to false
    val jsProps = readyPrintable.jsProps
    val id = systemMessageCache.cachePrintable(readyPrintable)
    jsProps["id"] = id
    if (readyPrintable is Node && readyPrintable.hasIcon()) {
      // The icon name is the id plus ".png", which getCachedIcon parses back to find the cached
      // node.
      jsProps["iconURL"] = ResourcesStaticServer.cacheIconId(this, "$id.png")
    }
    // The placeholder is sent now and marked deferred; when the promise resolves, the resolved
    // entity is cached under its own id and carries deferredID, e.g. placeholder id 7 gives
    // deferredID 7, so the page can replace that entry.
    if (deferred) {
      jsProps["deferred"] = true
      AppUIUtil.invokeOnEdt {
        (printable as DeferredEntity).promise.then { resolved ->
          val resolvedJsProps = prepareJSProps(resolved!!)
          resolvedJsProps["deferredID"] = id
          resolveDeferred(resolvedJsProps)
        }
      }
    }
    return jsProps
  }

  /**
   * A name such as "12.png" yields id 12 and that node's icon; a non-numeric name or a cached
   * entity that is not a Node gives null, and a DeferredIcon is evaluated under a read action.
   */
  internal fun getCachedIcon(filename: String): Icon? {
    return filename.substringBeforeLast(".png").toIntOrNull()?.let { id ->
      val icon = (systemMessageCache.findCachedPrintable(id) as? Node)?.icon
      return when (icon) {
        is DeferredIcon -> runReadAction { icon.evaluate() }
        else -> icon
      }
    }
  }

  override fun scrollToEnd() {
    runWhenPageReady {
      htmlPanel.callJS("scrollDown")
    }
  }

  override fun increaseLastMessageRepeatCount() {
    runWhenPageReady {
      callJS("increaseLastMessageRepeatCount")
    }
  }

  /**
   * The coroutine resumes only when FindTextCallback receives the page's answer.
   */
  override suspend fun findText(text: String, caseSensitive: Boolean): Boolean {
    return suspendCoroutine { cont ->
      runWhenPageReady {
        htmlPanel.callJS("findText", text, caseSensitive, FindTextCallback(cont))
      }
    }
  }

  private fun resolveDeferred(resolvedJsProps: MutableMap<String, Any>) {
    runWhenPageReady {
      callJS("resolveDeferred", resolvedJsProps)
    }
  }

  override fun selectNextFindItem() {
    runWhenPageReady {
      htmlPanel.callJS("findNext")
    }
  }

  override fun selectPrevFindItem() {
    runWhenPageReady {
      htmlPanel.callJS("findPrev")
    }
  }

  fun addKeyListener(keyAdapter: KeyAdapter) {
    htmlPanel.addKeyListener(keyAdapter)
  }

  fun removeKeyListener(keyAdapter: KeyAdapter) {
    htmlPanel.removeKeyListener(keyAdapter)
  }

  private fun runWhenPageReady(function: () -> Unit) {
    htmlPanel.runWhenPageReady(function)
  }

  /**
   * While the block runs, its callJS calls are queued; updateStyles uses executeScript directly,
   * so new styles reach the page before the queued prints, and the scroll request is queued last.
   */
  override fun runInBatch(block: () -> Unit) {
    runWhenPageReady {
      batchRequests = true
      block()
      updateStyles()
      if (isStickToEnd()) callJS("scrollDown")
      batchRequests = false
      htmlPanel.runRequestsBatch(batch)
      batch.clear()
    }
  }

  // While a batch is running, calls are queued and sent together when it ends
  private fun callJS(method: String, vararg args: Any?) {
    if (batchRequests) {
      batch.add(method to args)
    }
    else {
      htmlPanel.callJS(method, *args)
    }
  }

  /**
   * The panel itself is disposed through the Disposer registration made in init.
   */
  override fun dispose() {
    systemMessageCache.clear()
    ResourcesStaticServer.clearConsoleCaches(this)
  }

  override fun startTrace() {
    callJS("startTrace")
  }

  override fun endTrace() {
    callJS("endTrace")
  }

  override fun startMessage(type: MessageType, level: String, source: String) {
    callJS("startMessage", type.type, level, source)
  }

  override fun startGroup(groupName: String, collapsed: Boolean) {
    callJS("startGroup", groupName, collapsed)
  }

  override fun endGroup() {
    callJS("endGroup")
  }

  companion object {
    private val log: Logger = Logger.getInstance(WebConsoleHistoryView::class.java)
    private val gson: Gson = GsonBuilder().create()
  }

  /**
   * Receives calls from the page, each naming a cached printable by id, and answers through
   * numbered page callbacks.
   */
  class JSBridgeImpl(private val webConsoleHistoryView: WebConsoleHistoryView): JSBridge {

    /**
     * Tree listeners of expanded variables, keyed by printable id, so collapse can remove them.
     */
    private val treeListeners = mutableMapOf<Int, TreeModelListener>()

    override fun navigate(id: Int) {
      // The id is expected to belong to a HyperLink; navigation runs later on the application's
      // event queue.
      val printableInfo = webConsoleHistoryView.systemMessageCache.findCachedPrintable(id) as HyperLink
      printableInfo.hyperlink?.let {
        ApplicationManager.getApplication().invokeLater {
          it.navigate(webConsoleHistoryView.project)
        }
      }
    }

    /**
     * Ids of other entity kinds are ignored and their callback is never invoked.
     */
    override fun expand(id: Int, callbackId: Int) {
      val printableInfo = webConsoleHistoryView.systemMessageCache.findCachedPrintable(id)
      if (printableInfo is Variable) {
        expandVariable(printableInfo.variable, id, callbackId)
      }
      else if (printableInfo is TreeRoot) {
        expandVariable(printableInfo.root, id, callbackId)
      }
      else if (printableInfo is DOMNode) {
        expandDOM(printableInfo, callbackId)
      }
    }

    override fun highlight(id: Int) {
      val printableInfo = webConsoleHistoryView.systemMessageCache.findCachedPrintable(id) as DOMNode
      printableInfo.provider.highlight(printableInfo.node)
    }

    override fun hideHighlight(id: Int) {
      val printableInfo = webConsoleHistoryView.systemMessageCache.findCachedPrintable(id) as DOMNode
      printableInfo.provider.hideHighlight(printableInfo.node)
    }

    private fun expandDOM(printableInfo: DOMNode, callbackId: Int) {
      val children = printableInfo.children
      // The callback payload is [true, [[props, index], ...]]; true means children are added,
      // while removeChildren sends false with indices.
      val args = arrayOf(
        true,
        children.mapIndexed { ind, node ->
          webConsoleHistoryView.prepareJSProps(node) to ind
        }
      )
      invokeCallback(callbackId, args)
    }

    private fun expandVariable(variableNode: XDebuggerTreeNode, id: Int, callbackId: Int) {
      val listener = ExpandedVariableListener(variableNode, this, callbackId)
      // One listener is kept per expanded id. Expanding the same id again removes the earlier
      // listener from the tree model.
      treeListeners.put(id, listener)?.let { variableNode.tree.treeModel.removeTreeModelListener(it) }
      // Children are copied before the listener is attached, and the listener then reports later
      // tree model changes to the same callback.
      val children = variableNode.children.toTypedArray()
      variableNode.tree.treeModel.addTreeModelListener(listener)
      addChildren(callbackId, children)
    }

    override fun collapse(id: Int) {
      val printableInfo = webConsoleHistoryView.systemMessageCache.findCachedPrintable(id)
      val variableNode = if (printableInfo is TreeRoot) {
        printableInfo.root
      } else {
        (printableInfo as Variable).variable
      }
      // Removes the listener registered for this id by expandVariable, then forgets it.
      variableNode.tree.treeModel.removeTreeModelListener(treeListeners[id])
      treeListeners.remove(id)
    }

    override fun messageNodeCallback(id: Int) {
      val node = (webConsoleHistoryView.systemMessageCache.findCachedPrintable(id) as Variable).variable as MessageTreeNode
      // Clicking an ellipsis node asks its container parent to compute more children.
      if (node.isEllipsis) {
        val parent = node.parent
        if (parent is XValueContainerNode<*>) {
          parent.startComputingChildren()
        }
      }
    }

    override fun updateStickToEnd(stickToEnd: Boolean) {
      webConsoleHistoryView.stickToEnd = stickToEnd
    }

    override fun nodeLinkClick(id: Int) {
      val node = (webConsoleHistoryView.systemMessageCache.findCachedPrintable(id) as Variable).variable
      AppUIUtil.invokeOnEdt {
        // A synthetic single click on the console component stands in for the user's click.
        node.link!!.onClick(MouseEvent(webConsoleHistoryView.component, 0, 0, 0, 0, 0, 1, false))
      }
    }

    /**
     * Each child is wrapped in a new Variable and cached under a new id; without childIndices each
     * pair carries a null index.
     */
    fun addChildren(callbackId: Int, children: Array<out Any?>, childIndices: IntArray? = null) {
      val args = arrayOf(
        true,
        children.mapIndexed { ind, item ->
          val child = item as XDebuggerTreeNode
          val printable = Variable(child.text.toString(), ConsoleViewContentType.NORMAL_OUTPUT, child, child.text)
          val jsMessage = webConsoleHistoryView.prepareJSProps(printable)
          jsMessage to childIndices?.get(ind)
        }
      )
      invokeCallback(callbackId, args)
    }

    fun removeChildren(children: IntArray, callbackId: Int) {
      val args = arrayOf(
        false,
        children
      )
      invokeCallback(callbackId, args)
    }

    private fun invokeCallback(callbackId: Int, args: Array<out Any>) {
      webConsoleHistoryView.htmlPanel.runWhenPageReady {
        // The arguments are serialized with Gson and embedded directly into the script text.
        webConsoleHistoryView.htmlPanel.executeScript("window.callback($callbackId, ${gson.toJson(args)});")
      }
    }

    override fun log(text: String?) {
      // Messages sent from the page are logged at warning level.
      Logger.getInstance(JSBridgeImpl::class.java).warn(text)
    }
  }
}
